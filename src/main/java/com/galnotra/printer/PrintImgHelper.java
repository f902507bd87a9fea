/*
 * Exposes image-print sessions bound to one BasePrinter. build() creates an inner PrintBuild tied
 * to this helper. Chained builder calls collect print commands, and run() hands the finished
 * builder back to the session. As another path, setImgData/setImgDatas supply image data directly
 * along with a width.
 */
package com.galnotra.printer;

import com.galnotra.base.bean.ImgData;
import com.galnotra.base.listen.TaskCallback;
import com.galnotra.myprinter.BasePrinter;
import com.galnotra.myprinter.PrintCommandBuilder;
import com.galnotra.myprinter.PrintImgSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry point for building and running print jobs; every override here only forwards to
 * PrintImgSession.
 */
public class PrintImgHelper extends PrintImgSession {

    public PrintImgHelper(BasePrinter printer) {
        super(printer);
    }

    @Override
    public void stopPrint() {
        super.stopPrint();
    }

    /**
     * 构建一个打印命令组装对象
     */
    public PrintBuild build() {
        // The builder is an inner class, so it captures this helper as its session.
        return new PrintBuild();
    }

    public PrintBuild build(TaskCallback callback) {
        return new PrintBuild(callback);
    }


    /**
     * 运行组装对象
     */
    public void run(PrintBuild build) {
        super.run(build);
    }

    /**
     * 直接设置打印数据
     */
    public void setImgData(final int width, ImgData imgData) {
        // A null image is ignored silently rather than passed to the session.
        if (imgData == null) return;
        // A single image is wrapped in a one-element list, so both entry points share the list
        // path.
        List<ImgData> imgDatas = new ArrayList<ImgData>();
        imgDatas.add(imgData);
        setImgDatas(width, imgDatas);
    }

    @Override
    public void setImgDatas(final int width, List<ImgData> imgDatas) {
        super.setImgDatas(width, imgDatas);
    }

    /**
     * 打印命令组装对象
     */
    public class PrintBuild extends PrintCommandBuilder {

        public PrintBuild() {
            // Binds the builder to the enclosing helper through the qualified this.
            super(PrintImgHelper.this);
        }

        public PrintBuild(TaskCallback callback) {
            // The callback is passed to the inherited builder along with the session.
            super(PrintImgHelper.this, callback);
        }

        /**
         * 清空页
         */
        @Override
        public PrintBuild cls() {
            return (PrintBuild) super.cls();
        }

        /**
         * 创建页面
         */
        @Override
        public PrintBuild CreatePage(int width, int height) {
            return (PrintBuild) super.CreatePage(width, height);
        }

        /**
         * 密度设置
         */
        @Override
        public PrintBuild density(int density) {
            return (PrintBuild) super.density(density);
        }

        /**
         * 纸张类型
         */
        @Override
        public PrintBuild paperType(int paperType) {
            return (PrintBuild) super.paperType(paperType);
        }

        /**
         * 速度
         */
        @Override
        public PrintBuild speed(float speed) {
            return (PrintBuild) super.speed(speed);
        }

        /**
         * 启用
         */
        @Override
        public PrintBuild enable() {
            return (PrintBuild) super.enable();
        }

        /**
         * 禁用
         */
        @Override
        public PrintBuild disenable() {
            return (PrintBuild) super.disenable();
        }

        /**
         * 走纸
         */
        @Override
        public PrintBuild forwardPaper() {
            return (PrintBuild) super.forwardPaper();
        }

        /**
         * 退纸
         */
        @Override
        public PrintBuild backoffPaper() {
            return (PrintBuild) super.backoffPaper();
        }

        /**
         * 定位
         */
        @Override
        public PrintBuild fixedPoint() {
            return (PrintBuild) super.fixedPoint();
        }

        /**
         * 打印点阵数据
         */
        public PrintBuild printImg(String imgPath) {
            // Defaults imgSize to 1; for example, printImg(path) is the same as printImg(path, 1).
            return printImg(imgPath, 1);
        }

        /**
         * 打印点阵数据
         */
        @Override
        public PrintBuild printImg(String imgPath, int imgSize) {
            return (PrintBuild) super.printImg(imgPath, imgSize);
        }

        /**
         * 打印指定linedots行空白
         */
        @Override
        public PrintBuild printLinedots(int linedots) {
            return (PrintBuild) super.printLinedots(linedots);
        }
    }
}
