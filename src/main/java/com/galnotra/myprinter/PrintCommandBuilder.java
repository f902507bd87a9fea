/*
 * Abstract fluent builder that records printer commands as an ordered list of named PrintCommand
 * entries. Each setter appends one entry and returns the builder, so calls chain and the list
 * keeps the order they were made in. Nothing is sent from here. printImg reserves an image-data
 * slot, keeps its index in imgIndex and follows it with a page-count entry. Both constructors do
 * the same setup, and the second one also stores a TaskCallback.
 */
package com.galnotra.myprinter;

import com.galnotra.base.listen.TaskCallback;
import com.galnotra.printer.PrintImgHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class PrintCommandBuilder {
    /**
     * Holds the commands in call order; nothing here removes or reorders entries.
     */
    final List<PrintCommand> bytesList;
    final PrintImgSession session;
    String imgName;
    /**
     * Index in bytesList of the image-data slot; -1 means printImg has not added one yet.
     */
    int imgIndex;
    TaskCallback callback;

    public PrintCommandBuilder(PrintImgHelper truePrintImg) {
        this.session = truePrintImg;
        this.bytesList = new ArrayList<>();
        this.imgIndex = -1;
    }

    public PrintCommandBuilder CreatePage(int width, int height) {
        this.bytesList.add(new PrintCommand("SET_PAPER_SIZE", new int[]{width, height}));
        return this;
    }

    public PrintCommandBuilder backoffPaper() {
        this.bytesList.add(new PrintCommand("BACKOFF", null));
        return this;
    }

    public PrintCommandBuilder cls() {
        this.bytesList.add(new PrintCommand("", null));
        return this;
    }

    public PrintCommandBuilder density(int density) {
        this.bytesList.add(new PrintCommand("SET_DENSITY", Integer.valueOf(density)));
        return this;
    }

    public PrintCommandBuilder disenable() {
        this.bytesList.add(new PrintCommand("DISENABLE", null));
        return this;
    }

    public PrintCommandBuilder enable() {
        this.bytesList.add(new PrintCommand("ENABLE", null));
        return this;
    }

    public PrintCommandBuilder fixedPoint() {
        this.bytesList.add(new PrintCommand("FIXED POINT", null));
        return this;
    }

    public PrintCommandBuilder forwardPaper() {
        this.bytesList.add(new PrintCommand("FORWARD", null));
        return this;
    }

    public PrintCommandBuilder paperType(int mode) {
        this.bytesList.add(new PrintCommand("SET_PAPER_TYPE", Integer.valueOf(mode)));
        return this;
    }

    public PrintCommandBuilder printImg(String name, int num) {
        // A null or empty name adds nothing and leaves imgName and imgIndex as they were, but the
        // builder is still returned.
        if (!(name == null || name.isEmpty())) {
            this.imgName = "PRINT_IMG".concat(name);
            // Placeholder slot for the image data, filled in later
            this.imgIndex = this.bytesList.size();
            this.bytesList.add(new PrintCommand("img data", null));
            // Example: on an empty list, printImg("a", 2) puts the image slot at index 0 and
            // PAGE_NUM 2 at index 1, so imgIndex becomes 0.
            this.bytesList.add(new PrintCommand("PAGE_NUM", Integer.valueOf(num)));
        }
        return this;
    }

    public PrintCommandBuilder printLinedots(int lineDots) {
        this.bytesList.add(new PrintCommand("LINE_DOTS", Integer.valueOf(lineDots)));
        return this;
    }

    public PrintCommandBuilder speed(float speed) {
        this.bytesList.add(new PrintCommand("SET_SPEED", Float.valueOf(speed)));
        return this;
    }

    /**
     * Same setup as the one-argument constructor, plus the callback that the other constructor
     * leaves null.
     */
    public PrintCommandBuilder(PrintImgHelper truePrintImg, TaskCallback taskCallback) {
        this.session = truePrintImg ;
        this.bytesList = new ArrayList<>();
        this.imgIndex = -1;
        this.callback = taskCallback;
    }
}
