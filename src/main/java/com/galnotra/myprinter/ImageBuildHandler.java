/*
 * Runs the image-print queue of a PrintImgSession on the given looper. A readWhat message either
 * resets the session's read state when no builders are queued or posts owner.writeWhat. A what 2
 * message runs sendBuilds, which takes the head PrintCommandBuilder and waits for its image data
 * in owner.imgCommands. It then joins the builder's command bytes into one PRINT_IMG task on the
 * printer and continues with the next builder or resets.
 */
package com.galnotra.myprinter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galnotra.libnative.NativeManage;

import java.util.ArrayList;
import java.util.List;

public final class ImageBuildHandler extends Handler {
    public final PrintImgSession owner;

    public ImageBuildHandler(PrintImgSession session, Looper looper) {
        super(looper);
        owner = session;
    }

    @Override
    public final void handleMessage(Message message) {
        if (message.what == owner.readWhat) {
            if (owner.builds.isEmpty()) {
                PrintImgSession.resetRead(owner);
            } else {
                sendEmptyMessage(owner.writeWhat);
            }
            return;
        }
        // An exception from sendBuilds drops the builder it was sending, reports it to that
        // builder's callback, and the session goes on with the next one.
        if (message.what == 2) {
            // Captured before sendBuilds so it can be reported if an exception escapes. If
            // sendBuilds already removed it, List.remove(Object) changes nothing, but the failure
            // is still reported.
            PrintCommandBuilder builder = owner.builds.isEmpty() ? null : owner.builds.get(0);
            try {
                sendBuilds(message);
                return;
            } catch (Exception e) {
                if (builder != null) {
                    owner.builds.remove(builder);
                    PrintImgSession.sendFailed(owner, builder.callback, builder.imgName, "" + e.getMessage());
                }
                PrintImgSession.resetRead(owner);
            }
        }
    }

    public final void sendBuilds(Message message) {
        if (owner.builds.isEmpty()) {
            PrintImgSession.resetRead(owner);
        } else {
            PrintCommandBuilder builder = owner.builds.get(0);
            List<byte[]> bytesList = null;
            int type = 1;
            // imgIndex -1 means the builder has no image, so type stays 1 and every command is
            // sent as-is.
            if (builder.imgIndex != -1) {
                bytesList = (List<byte[]>) owner.imgCommands.get(builder.imgName);
                if (bytesList == null || bytesList.isEmpty()) {
                    // Image data not ready yet: retry every 100 ms, give up after 100 tries
                    if (message.arg1 > 100) {
                        sendEmptyMessage(3);
                        owner.builds.remove(0);
                        PrintImgSession.sendFailed(owner, builder.callback, builder.imgName, "Send Timeout!");
                    } else {
                        int arg = message.arg1 + 1;
                        Message msg = obtainMessage();
                        msg.what = 2;
                        msg.arg1 = arg;
                        sendMessageDelayed(msg, 100);
                    }
                    return;
                }
                // The last array of the image list is not sent; its length selects the mode. For
                // [a, b, m] with m of length 2, items gets a and b, and type becomes 2.
                type = bytesList.get(bytesList.size() - 1).length;
            }
            owner.builds.remove(0);
            ArrayList<byte[]> items = new ArrayList<byte[]>();
            for (int i = 0; i < builder.bytesList.size(); i++) {
                PrintCommand command = (PrintCommand) builder.bytesList.get(i);
                byte[] bytes;
                if (command != null) {
                    if (i == builder.imgIndex) {
                        if (bytesList != null && bytesList.isEmpty() == false) {
                            items.addAll(bytesList);
                            items.remove(items.size() - 1);
                        }
                    } else {
                        bytes = owner.printer.getData(command.name, command.extra);
                        if (bytes != null) {
                            byte[] realData = NativeManage.b(bytes);
                            // In mode 2 only ENABLE and DISENABLE produce output. ENABLE is
                            // followed by ENABLE_RB, while DISENABLE is preceded by DISENABLE_RB
                            // and is dropped if that has no data. All other commands are left out.
                            if (type == 2) {
                                if (command.name.equals("ENABLE") == true) {
                                    items.add(realData);
                                    bytes = owner.printer.getData("ENABLE_RB", null);
                                    if (bytes != null) {
                                        items.add(NativeManage.b(bytes));
                                    }
                                } else if (command.name.equals("DISENABLE") == true) {
                                    bytes = owner.printer.getData("DISENABLE_RB", null);
                                    if (bytes != null) {
                                        items.add(NativeManage.b(bytes));
                                        items.add(realData);
                                    }
                                }
                            } else {
                                items.add(realData);
                            }

                        }
                    }
                }
            }

            // Printers whose names start with P80 or LTK-380 get a trailing PRINT line ending in
            // CR LF.
            if (owner.printer.deviceItem.name.startsWith("P80") || owner.printer.deviceItem.name.startsWith("LTK-380")) {
                items.add("PRINT\r\n".getBytes());
            }

            // All pieces are joined into a single byte array and queued as one PRINT_IMG task
            // carrying the image name and the builder's callback.
            owner.printer.addTask(ProtocolUtils.ByteUtils.listToBytes(items),
                    "PRINT_IMG",
                    builder.imgName,
                    false,
                    builder.callback);
            if (owner.builds.size() == 0) {
                PrintImgSession.resetRead(owner);
            } else {
                sendEmptyMessage(owner.writeWhat);
            }
        }
    }
}
