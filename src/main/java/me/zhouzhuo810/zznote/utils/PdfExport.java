/*
 * Renders an on-screen view (an edit text, a markdown text view or a WebView) onto A4-proportioned
 * pages of a PdfDocument and saves it under the PDF directory. Each export method calls
 * listener.onStart and reads the view's size. When the width or height is zero it reports
 * onFinish(false, null) and stops. Otherwise it slices the view into pages by shifting each page's
 * canvas upward, then passes the document to an Observable chain that runs savePdf. The chain goes
 * through AsyncUtils.applySchedulers and is bound to the owner's ON_DESTROY event. The result
 * reaches the listener as onFinish(true, path) or onFinish(false, null).
 */
package me.zhouzhuo810.zznote.utils;

import android.graphics.pdf.PdfDocument;
import android.view.View;
import android.webkit.WebView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.yanzhenjie.andserver.util.IOUtils;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import export.FileExportListener;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;
import me.zhouzhuo810.zznote.widget.mardown.MarkdownTextView;

public abstract class PdfExport {


    /**
     * Writes the document to getPdfDir() + fileName + ".pdf" and returns that path. The name is
     * appended directly to the directory string. An IOException is printed rather than rethrown,
     * so the path is returned either way. The document is closed after the stream, so it cannot be
     * used again afterwards.
     */
    private static String savePdf(PdfDocument document, String fileName) {
        String filePath = FileUtils.getPdfDir() + fileName + ".pdf";
        File f = new File(filePath);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            document.writeTo(fos);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                IOUtils.closeQuietly(fos);
            }
        }
        document.close();
        return filePath;
    }

    /**
     * Draws the edit text page by page with page lines turned off, then saves the document
     * asynchronously.
     */
    public static void exportEditText(FixSelectionEditTextPlus et, LifecycleOwner owner, FileExportListener listener) {
        if (listener != null) {
            listener.onStart();
        }
        //生成PDF
        PdfDocument document = new PdfDocument();

        //获取下内容的长宽
        int contentHeight = et.getHeight();
        int contentWidth = et.getWidth();
        // A zero size means the view has no laid-out area to draw, so failure is reported before
        // any page is started.
        if (contentWidth == 0 || contentHeight == 0) {
            if (listener != null) {
                listener.onFinish(false, null);
            }
            return;
        }
        //按A4纸比例计算每页高度
        int pageHeight = (int) (contentWidth * 1.4142857f + 0.5f);
        // The page height is the width times 1.4142857, rounded by adding 0.5 before truncating.
        // For example, a width of 1000 gives 1414. A content height of 3000 then gives 3000 / 1414
        // = 2, plus 1 for the remainder, so 3 pages.
        int totalPageCount = contentHeight / pageHeight + 1;


        // Page lines are switched off only while drawing the pages; loadDrawSettings is called
        // after the loop.
        et.setDrawPageLine(false);

        //创建相应数量的Page（对应PDF里面的page）
        for (int i = 0; i < totalPageCount; i++) {
            // Page i gets PDF page number i + 1. Translating by -pageHeight * i makes the page
            // show view rows pageHeight * i up to pageHeight * (i + 1). With a page height of
            // 1414, i = 1 shows rows 1414 to 2828.
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(contentWidth, pageHeight, i + 1).create();
            PdfDocument.Page page = document.startPage(pageInfo);
            //将要绘制的内容左边起点，移动到该页的开始位置（Y值）
            page.getCanvas().translate(0, -pageHeight * i);
            // drawColor fills the page before the view draws over it, so in night mode the PDF
            // keeps the themed background rather than a blank one.
            if (FontThemeUtils.isNightMode()) {
                page.getCanvas().drawColor(ResourceUtils.getResourceInt(R.color.bgColor));
            }
            et.draw(page.getCanvas());
            document.finishPage(page);
        }
        et.loadDrawSettings();

        String fullFileName = ShareImageUtils.generateFileName();

        // savePdf runs inside map, so an exception it throws goes to the error consumer.
        // AutoDispose cuts the chain when the owner reaches ON_DESTROY, after which neither
        // callback runs.
        Observable.just(document)
                .map(new Function<PdfDocument, String>() {
                    @Override
                    public String apply(PdfDocument document) throws Throwable {
                        return savePdf(document, fullFileName);
                    }
                })
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(owner, Lifecycle.Event.ON_DESTROY)))
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(@NonNull String path) {
                        if (listener != null) {
                            listener.onFinish(true, path);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable e) {
                        if (listener != null) {
                            listener.onFinish(false, null);
                        }
                    }
                });
    }


    /**
     * Works like exportEditText, but insets the text by 15 dp and leaves page-line settings
     * untouched.
     */
    public static void exportMarkdown(MarkdownTextView tv, LifecycleOwner owner, FileExportListener listener) {
        if (listener != null) {
            listener.onStart();
        }

        //创建文档
        PdfDocument document = new PdfDocument();
        //获取下内容的长宽
        int contentHeight = tv.getHeight();
        int contentWidth = tv.getWidth();

        if (contentWidth == 0 || contentHeight == 0) {
            if (listener != null) {
                listener.onFinish(false, null);
            }
            return;
        }

        int pagePadding = UiUtils.dpToPxInt(15);
        // The padding is added on both sides, so the page is wider than the view and the page
        // height is derived from the padded width.
        contentWidth += pagePadding * 2;

        //按A4纸比例计算每页高度
        int pageHeight = (int) (contentWidth * 1.4142857f + 0.5f);
        // The count uses the unpadded view height divided by the padded page height.
        int totalPageCount = contentHeight / pageHeight + 1;

        //创建相应数量的Page（对应PDF里面的page）
        for (int i = 0; i < totalPageCount; i++) {
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(contentWidth, pageHeight, i + 1).create();
            // The canvas is shifted by pagePadding on both axes. Page i therefore shows view rows
            // pageHeight * i - pagePadding up to pageHeight * (i + 1) - pagePadding. Consecutive
            // pages stay contiguous, and only the first page starts with a blank padding strip.
            PdfDocument.Page page = document.startPage(pageInfo);
            //将要绘制的内容左边起点，移动到该页的开始位置（Y值）
            page.getCanvas().translate(pagePadding, -pageHeight * i + pagePadding);
            if (FontThemeUtils.isNightMode()) {
                page.getCanvas().drawColor(ResourceUtils.getResourceInt(R.color.bgColor));
            }
            tv.draw(page.getCanvas());
            document.finishPage(page);
        }

        String fullFileName = ShareImageUtils.generateFileName();

        Observable.just(document)
                .map(new Function<PdfDocument, String>() {
                    @Override
                    public String apply(PdfDocument document) throws Throwable {
                        return savePdf(document, fullFileName);
                    }
                })
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(owner, Lifecycle.Event.ON_DESTROY)))
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(@NonNull String path) {
                        if (listener != null) {
                            listener.onFinish(true, path);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable e) {
                        if (listener != null) {
                            listener.onFinish(false, null);
                        }
                    }
                });
    }

    /**
     * Forces the WebView to lay out at its full content size before drawing it onto padded pages
     * in the same way as exportMarkdown.
     */
    public static void exportWebView(WebView webView, LifecycleOwner owner, FileExportListener listener) {

        if (listener != null) {
            listener.onStart();
        }


        //生成PDF
        PdfDocument document = new PdfDocument();


        //设置viewWidth和viewHeight属性
        webView.measure(
                View.MeasureSpec.makeMeasureSpec(
                        0,
                        View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(
                        0,
                        View.MeasureSpec.UNSPECIFIED));

        // Measuring with UNSPECIFIED on both axes lets the WebView report its full size. The
        // layout then gives it that size, so the draw calls below cover all of it rather than only
        // the visible part.
        webView.layout(0, 0,
                webView.getMeasuredWidth(), webView.getMeasuredHeight());

        webView.buildDrawingCache();


        //获取下内容的长宽
        int contentHeight = webView.getMeasuredHeight();
        int contentWidth = webView.getMeasuredWidth();

        // If measurement still yields zero on either axis, failure is reported before any page is
        // drawn.
        if (contentWidth == 0 || contentHeight == 0) {
            if (listener != null) {
                listener.onFinish(false, null);
            }
            return;
        }

        int pagePadding = UiUtils.dpToPxInt(15);
        contentWidth += pagePadding * 2;

        //按A4纸比例计算每页高度
        int pageHeight = (int) (contentWidth * 1.4142857f + 0.5f);
        int totalPageCount = contentHeight / pageHeight + 1;


        //创建相应数量的Page（对应PDF里面的page）
        for (int i = 0; i < totalPageCount; i++) {
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(contentWidth, pageHeight, i + 1).create();
            PdfDocument.Page page = document.startPage(pageInfo);
            //将要绘制的内容左边起点，移动到该页的开始位置（Y值）
            page.getCanvas().translate(pagePadding, -pageHeight * i + pagePadding);
            if (FontThemeUtils.isNightMode()) {
                page.getCanvas().drawColor(ResourceUtils.getResourceInt(R.color.bgColor));
            }
            webView.draw(page.getCanvas());
            document.finishPage(page);
        }

        // Posted to the view's queue, the GONE then VISIBLE toggle requests a new layout of the
        // WebView after the forced full-size layout above.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        });

        // The file name is generated on the calling thread, before the chain starts.
        String fullFileName = ShareImageUtils.generateFileName();

        Observable.just(document)
                .map(new Function<PdfDocument, String>() {
                    @Override
                    public String apply(PdfDocument document) throws Throwable {
                        return savePdf(document, fullFileName);
                    }
                })
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(owner, Lifecycle.Event.ON_DESTROY)))
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(@NonNull String path) {
                        if (listener != null) {
                            listener.onFinish(true, path);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable e) {
                        // Reached when savePdf throws something other than an IOException, or when
                        // the schedulers deliver an error.
                        if (listener != null) {
                            listener.onFinish(false, null);
                        }
                    }
                });

    }
}
