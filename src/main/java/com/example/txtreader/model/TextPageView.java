/*
 * Shows a TXT book as one long scrolling TextView built from paragraphs. It keeps a sliding window
 * of formatted paragraph texts and their byte offsets in two parallel lists. readPages fills the
 * window from book.bufEnd. appendPages, the bottom scroll hook, adds up to 100 paragraphs, or
 * drops the oldest two fifths once the text is taller than five screens. prependPages, the top
 * scroll hook, adds up to five earlier paragraphs and keeps the same text on screen.
 * findCurrentLine maps the scroll position back to a window index, which drives progress, saved
 * position and the footer percentage.
 */
package com.example.txtreader.model;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.Layout;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.example.txtreader.R;
import com.example.txtreader.data.BookSerializer;
import com.example.txtreader.data.ClipboardUtil;
import com.example.txtreader.data.DisplayUtil;
import com.example.txtreader.ui.TopBottomScrollView;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class TextPageView extends BaseReader implements TopBottomScrollView.ScrollListener {
    /**
     * Formatted paragraphs on display, in file order; index i pairs with index i of pageOffsets.
     */
    private List<String> pageTexts;
    /**
     * Byte offset where each paragraph in pageTexts starts; every insertion or removal is done on
     * both lists so they stay the same length and order.
     */
    private List<Long> pageOffsets;
    private ScrollView scrollView;
    private ViewGroup footerView;
    private TextView titleView;
    private TextView timeView;
    private TextView percentView;

    /**
     * Scroll position recorded after the last append; onScrolled returns to it if the view jumps
     * near the top, and prependPages clears it.
     */
    private int savedScrollY;
    /**
     * Footer percentage from updateFooter, rounded to two places; onScrolled adds the in-window
     * scroll fraction on top of it.
     */
    private float progressValue;
    /**
     * Set while the text is being rebuilt so a scroll callback arriving meanwhile skips prepending
     * or trimming.
     */
    private boolean isUpdating = false;

    TextView textView;

    public TextPageView(Activity activity, TxtInfo book) {
        super(activity, book);
    }

    /**
     * 获取下一页的段落信息
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public String appendNextPage() {
        // Returns null with no change at end of file or before initLists has created the lists.
        if (isAtEnd() || pageTexts == null) {
            return null;
        }
        // The offset is taken before reading so it marks where the new paragraph starts.
        pageOffsets.add(book.bufEnd);
        String append = ClipboardUtil.formatParagraph(readNextParagraph());
        pageTexts.add(append);
        return pageTexts.get(pageTexts.size() - 1);
    }

    /**
     * 从当前的位置获取上一页内容
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public String prependNextPage() {
        // The raw, unformatted paragraph is returned while the list stores the formatted one; null
        // at the file start or before initLists.
        String s = null;
        if (book.bufBegin == 0 || pageTexts == null) {
            return s;
        }
        s = readPreviousParagraph();
        // bufBegin is read after readPreviousParagraph, so the stored offset is where that read
        // left the start.
        pageOffsets.add(0, book.bufBegin);
        pageTexts.add(0, ClipboardUtil.formatParagraph(s));
        return s;
    }

    /**
     * 获取段落数据
     *
     * @return 返回段落
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private String readPages() {
        // Clears both lists and reads up to 100 paragraphs from book.bufEnd or until the end of
        // the file, returning them joined for display.
        pageTexts.clear();
        int currentPage = 0;
        pageOffsets.clear();

        StringBuilder builder = new StringBuilder();

        while (currentPage < 100 && book.bufEnd < book.getLength()) {
            if (needsAlign) {
                String str = "";
                int offsetGap = 0;
                needsAlign = false;
                // move the read position until it sits on a paragraph boundary
                do {
                    // A -1 from checkBoundary moves BookSerializer.readOffset back one instead of
                    // advancing bufEnd; any other nonzero result advances bufEnd by one byte.
                    if (offsetGap == -1) {
                        BookSerializer.readOffset--;
                    } else {
                        book.bufEnd = book.bufEnd + 1;
                    }
                    byte[] bytes = BookSerializer.readBytes(book.getCharset(), book.getLength(), fileBuffer, book.bufEnd);
                    try {
                        str = new String(bytes, book.getCharset());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    offsetGap = ClipboardUtil.checkBoundary(str);
                } while (offsetGap != 0);
                // The window now starts at the aligned boundary.
                book.bufBegin = book.bufEnd;
            }
            long offset = book.bufEnd;
            // 拼接段落
            String s = ClipboardUtil.formatParagraph(readNextParagraph());
            pageTexts.add(s);
            currentPage++;

            // Same layout as joinPages (indent, text, CRLF, then paragraphSpacing blank lines), so
            // text rebuilt later matches this text.
            builder.append(indent);
            builder.append(s).append("\r\n");
            for (int i = 0; i < paragraphSpacing; i++)
                builder.append("\r\n");

            pageOffsets.add(offset);
        }

        return builder.toString();
    }

    @Override
    public void initLists() {
        // LinkedList keeps the frequent insertions and removals at index 0 cheap.
        pageTexts = new LinkedList<>();
        pageOffsets = new LinkedList<>();
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onResume() {
        if (textView != null) {
            // needsAlign is cleared so a resume never realigns; the text is only rebuilt when the
            // window is empty.
            if (needsAlign) needsAlign = false;
            if (pageTexts.size() == 0)
                textView.setText(readPages());
            updateFooter();
        }
    }

    @Override
    public boolean onTouchDown(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchMove(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchUp(MotionEvent event) {
        return true;
    }

    @Override
    public double getProgress() {
        // Percentage of the file before the paragraph on screen: position 25,000 in a 100,000-byte
        // book gives 25.0; 0.0 while nothing is loaded.
        return pageOffsets.size() > 0 ? ((double) getPosition() / book.getLength()) * 100 : 0.0;
    }

    @Override
    public void progressBackward() {

        // Steps back one percentage point, clamped at 0: from 0.6% it seeks to 0.
        double progress = getProgress();
        seekToProgress(getProgress() > 1.0d ? progress - 1.0d : 0.0d);

    }

    @Override
    public void progressForward() {

        // Steps forward one point, clamped at 100: from 99.5% it seeks to 100.
        double progress = getProgress();
        seekToProgress(getProgress() < 99.0d ? progress + 1.0d : 100.0d);

    }

    @Override
    public void setTextSizeScale(int progress) {
        super.setTextSizeScale(progress);
        // progress is a pixel size: the body gets it in sp, the footer height is 1.25 times it (40
        // px gives 50), and the scroll view's bottom margin reserves that height plus
        // marginBottom.
        textView.setTextSize(DisplayUtil.pxToSp(context, progress));
        footerView.getLayoutParams().height = progress * 5 / 4;
        ((RelativeLayout.LayoutParams) scrollView.getLayoutParams())
                .bottomMargin = progress * 5 / 4 + marginBottom;

        // Footer labels are 2 sp smaller than the body.
        percentView.setTextSize(DisplayUtil.pxToSp(context, progress) - 2);
        timeView.setTextSize(DisplayUtil.pxToSp(context, progress) - 2);
        titleView.setTextSize(DisplayUtil.pxToSp(context, progress) - 2);
    }

    @Override
    public void setTextColor(int textColor) {
        this.textColor = textColor;
        textView.setTextColor(textColor);
        titleView.setTextColor(textColor);
        timeView.setTextColor(textColor);
        percentView.setTextColor(textColor);
    }

    @Override
    public void setTypeface(Typeface typeface) {
        textView.setTypeface(typeface);
        timeView.setTypeface(typeface);
        titleView.setTypeface(typeface);
        percentView.setTypeface(typeface);
    }

    @Override
    public void setMarginSize(int progress) {
        super.setMarginSize(progress);
        updateHorizontalMargins();
    }

    @Override
    public void setTextMarginSize(int progress) {
        super.setTextMarginSize(progress);
        updateHorizontalMargins();
    }


    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setLineSpacingSize(int size) {
        super.setLineSpacingSize(size);
        textView.setLineSpacing(size, textView.getLineSpacingMultiplier());
    }

    @Override
    public void setBottomMargin(int progress) {
        super.setBottomMargin(progress);
        updateBottomMargin();
    }

    @Override
    public void setHeaderMargin(int size) {
        super.setHeaderMargin(size);
        updateBottomMargin();
    }

    @Override
    public void setMarginTop(int progress) {
        super.setMarginTop(progress);
        updateBottomMargin();
    }

    @Override
    public void setFooterMargin(int progress) {
        super.setFooterMargin(progress);
        updateBottomMargin();
    }

    @Override
    public void applyVisibility() {

        super.applyVisibility();

        if (hideFooter) {
            footerView.setVisibility(View.GONE);
        } else {
            footerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setPageSpacing(int pageSpacingSize) {
        super.setPageSpacing(pageSpacingSize);

        // Drops the paragraphs scrolled past so the rejoined text, with the new spacing, starts at
        // the one on screen; bufBegin follows the new first offset.
        int screenIndex = findCurrentLine();
        for (int i = 0; i < screenIndex; i++) {
            pageTexts.remove(0);
            pageOffsets.remove(0);
            book.bufBegin = pageOffsets.get(0);
        }
        textView.setText(joinPages());
    }

    @Override
    public void setBoldText(boolean checked) {
        super.setBoldText(checked);

        textView.getPaint().setFakeBoldText(boldText);
        // The paint is changed directly, so the body is invalidated to redraw it.
        textView.invalidate();
        titleView.getPaint().setFakeBoldText(boldText);
        timeView.getPaint().setFakeBoldText(boldText);
        percentView.getPaint().setFakeBoldText(boldText);
    }

    /**
     * 恢复初始化位置数据
     */
    @Override
    public void resetPosition() {
        super.resetPosition();
        // Trims the window to start at the paragraph on screen, then scrolls to the top;
        // savedScrollY is zeroed so onScrolled does not jump back.
        int i = findCurrentLine();
        for (int j = 0; j < i; j++) {
            pageTexts.remove(0);
            pageOffsets.remove(0);
        }
        textView.setText(joinPages());
        savedScrollY = 0;
        scrollView.scrollTo(0, 0);
        updateFooter();
    }

    /**
     * 扫描滚动添加上页
     */
    @Override
    public void prependPages(View scrollView, int scrollX, int scrollY) {
        // Cleared first so onScrolled does not pull the view back to an old position while text is
        // prepended.
        savedScrollY = 0;
        // Skips when scrolling or paging is locked, at the file start, or during another update.
        if (scrollLocked || pagingLocked || book.bufBegin <= 0 || isUpdating) {
            return;
        }

        isUpdating = true;
        StringBuilder stringBuilder = new StringBuilder();
        // Each earlier paragraph is inserted at the front, so the one read last (furthest back)
        // comes first and the text stays in file order.
        for (int i = 0; i < 5 && book.bufBegin > 0; i++) {
            StringBuilder strlist = new StringBuilder();
            int k = 0;
            // prependNextPage returns the unformatted paragraph, so it is formatted here.
            for (strlist.append(indent).append(ClipboardUtil.formatParagraph(prependNextPage())).append("\r\n"); k < paragraphSpacing; k++) {
                strlist.append("\r\n");
            }
            stringBuilder.insert(0, strlist);
        }
        stringBuilder.append(textView.getText());
        // Height before setText, so the post can scroll by the added height: growing from 3000 to
        // 4200 px at scrollY 10 scrolls to 1210, keeping the same text on screen.
        int oldTextViewHeight = textView.getHeight();
        textView.setText(stringBuilder);
        updateFooter();
        textView.post(new Runnable() {
            @Override
            public void run() {
                TextPageView.this.scrollView.scrollTo(0, textView.getHeight() - oldTextViewHeight + scrollY);
            }
        });
        isUpdating = false;
    }

    /**
     * 扫描滚动添加下页
     */
    @Override
    public void appendPages(View textView, int scrollX, int scrollY) {
        if (scrollLocked || pagingLocked || isAtEnd()) {
            return;
        }
        // Past five screen heights the window is trimmed instead of grown: the oldest two fifths
        // are dropped, e.g. 100 paragraphs become 60.
        if (this.textView.getHeight() > screenHeight * 5) {
            if (!isUpdating) {
                isUpdating = true;
                int screenIndex = (pageTexts.size() * 2) / 5;
                for (int i = 0; i < screenIndex; i++) {
                    pageTexts.remove(0);
                    pageOffsets.remove(0);
                }
                // bufBegin moves to the new first paragraph so later prepends resume from there.
                book.bufBegin = pageOffsets.get(0);
                this.textView.setText(joinPages());
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs after layout so the height is that of the shortened text.
                        scrollView.scrollTo(0, TextPageView.this.textView.getHeight());
                    }
                });
                isUpdating = false;
            }
        } else {
            StringBuilder b = new StringBuilder();
            // Up to 100 paragraphs, stopping at end of file.
            for (int i = 0; i < 100 && !isAtEnd(); i++) {
                String append = appendNextPage();

                b.append(indent).append(append).append("\r\n");

                //设置段落之间空行
                for (int j = 0; j < paragraphSpacing; j++)
                    b.append("\r\n");
            }
            // append keeps the existing text; the posted scrollTo restores scrollY after the
            // change.
            this.textView.append(b);

            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, scrollY);
                }
            });
        }
        updateFooter();
        // Recorded so onScrolled can return here if the view resets toward the top.
        savedScrollY = scrollY;
    }

    @Override
    public void onDetach() {
    }

    @Override
    public void refresh() {
        // Rebuilds the window from book.bufEnd.
        textView.setText(readPages());
        updateFooter();
    }

    /**
     * 恢复保存的滚动坐标
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onScrolled(View scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

        // Takes the scroll view from the first callback when bindTextView has not set it.
        if (this.scrollView == null) this.scrollView = (ScrollView) scrollView;

        // A jump to under 20 px while a saved position exists is undone by scrolling back to
        // savedScrollY.
        if (savedScrollY != 0 && scrollY < 20) {
            this.scrollView.post(new Runnable() {
                @Override
                public void run() {
                    TextPageView.this.scrollView.scrollTo(0, savedScrollY);
                }
            });
        } else {
            if (percentView != null) {
                // The window's byte span as a fraction of the book, scaled by scrollY over text
                // height, is added to the footer percentage: a 10,000-byte span in a 200,000-byte
                // book at 500 of 2000 px adds 0.05 × 0.25 × 100 = 1.25.
                double d = (float) (pageOffsets.get(pageOffsets.size() - 1) - pageOffsets.get(0)) / book.getLength()
                        * scrollY / textView.getHeight() * 100.0f + progressValue;
                // Two decimals, half down, as in updateFooter.
                BigDecimal decimal = new BigDecimal(d).setScale(2, BigDecimal.ROUND_HALF_DOWN);
                percentView.setText(decimal.toString() + "%");
            }
        }
    }

    /**
     * Must run before the style setters, updateHorizontalMargins and onScrolled's percentage,
     * which use these views without null checks.
     */
    public void bindFooterViews(ViewGroup container) {
        footerView = container;
        percentView = (TextView) footerView.findViewById(R.id.footer_progress);
        titleView = (TextView) footerView.findViewById(R.id.footer_title);
        timeView = (TextView) footerView.findViewById(R.id
                .footer_time);
    }

    @Override
    public void bindTextView(View textView) {
        this.textView = (TextView) textView;
        // The TextView's direct parent must be a ScrollView, or the cast throws
        // ClassCastException.
        scrollView = (ScrollView) this.textView.getParent();
    }

    public void updateFooter() {
        if (footerView != null) {
            // The title is set only while the label is still empty.
            if (TextUtils.isEmpty(titleView.getText().toString())) {
                titleView.setText(book.getTitle());
            }
            BigDecimal decimal = new BigDecimal(getProgress())
                    .setScale(2, BigDecimal.ROUND_HALF_DOWN);
            // Kept so onScrolled can add the scroll fraction to it.
            progressValue = decimal.floatValue();
            percentView.setText(decimal.toString() + "%");
            // 24-hour HH:mm time followed by footerSuffix.
            timeView.setText(new SimpleDateFormat("HH:mm",
                    Locale.getDefault()).format(System.currentTimeMillis()) + "/" + footerSuffix);
        }
    }

    private void updateHorizontalMargins() {
        // Body and footer get the same left and right margins so they line up; the casts require
        // FrameLayout and RelativeLayout parents.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) textView.getLayoutParams();
        layoutParams.leftMargin = marginLeft;
        layoutParams.rightMargin = marginRight;
        textView.setLayoutParams(layoutParams);
        RelativeLayout.LayoutParams footerParams = (RelativeLayout.LayoutParams) footerView.getLayoutParams();
        footerParams.leftMargin = marginLeft;
        footerParams.rightMargin = marginRight;
        footerView.setLayoutParams(footerParams);
    }

    private void updateBottomMargin() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
        layoutParams.topMargin = marginTop;
        // Leaves room for the footer, 1.25 times textSize, as setTextSizeScale does.
        layoutParams.bottomMargin = marginBottom + textSize * 5 / 4;
        scrollView.setLayoutParams(layoutParams);
    }

    @Override
    public String currentText() {
        if (pageTexts != null && pageTexts.size() != 0) {
            // At scroll 0 the first paragraph is current, with no layout lookup.
            if (scrollView.getScrollY() == 0) {
                return pageTexts.get(0);
            } else {
                return pageTexts.get(findCurrentLine());
            }
        }
        return null;
    }

    @Override
    public void seekTo(long position) {
        // Both ends are set to the position so readPages starts a new window there.
        book.bufBegin = position;
        book.bufEnd = position;
        textView.setText(readPages());
    }


    /**
     * Takes the character offset of the top line at the current scroll, samples text from there in
     * steps of 10 characters until a fragment longer than 4 characters is found, and returns the
     * first paragraph containing it; with no layout or no scroll view it returns 0, and an empty
     * fragment matches index 0.
     */
    private int findCurrentLine() {
        if (scrollView != null) {
            Layout layout = textView.getLayout();
            if (layout != null) {
                int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(this.scrollView.getScrollY()), this.scrollView.getScrollX());
                String findLine = "";
                int i = 1;
                // widen the sampled window until a paragraph fragment long enough to match is found,
                // or until it would pass the end of the text
                while (TextUtils.isEmpty(findLine) && (i * 10) + offset < this.textView.getText().length()) {
                    // CRLF is removed and the sample split on the indent, so each part lies within
                    // one paragraph.
                    for (String part : this.textView.getText().subSequence(offset, (i * 10) + offset).toString().replace("\r\n", "").split(indent)) {
                        if (!TextUtils.isEmpty(part) && part.length() > 4) {
                            findLine = part;
                            break;
                        }
                    }
                    i++;
                }
                for (int index = 0; index < this.pageTexts.size(); index++) {
                    if (this.pageTexts.get(index).contains(findLine)) {
                        return index;
                    }
                }
                return 0;
            }
        }
        return 0;
    }

    @Override
    public long getPosition() {
        // Offset of the paragraph on screen; bufBegin before any paragraph is loaded.
        if (pageOffsets.size() != 0 && scrollView != null)
            return pageOffsets.get(findCurrentLine());
        else
            return book.bufBegin;

    }

    public void removeTopPage() {
        // At scroll 0 only the first paragraph is dropped; otherwise all up to and including the
        // one on screen, so index 3 removes four.
        if (scrollView.getScrollY() == 0) {
            pageOffsets.remove(0);
            pageTexts.remove(0);
        } else {
            int screenIndex = findCurrentLine();
            int k = 0;
            while (k <= screenIndex) {
                pageOffsets.remove(0);
                pageTexts.remove(0);
                k++;
            }
        }
        // One paragraph is appended, then the text is rebuilt and scrolled to the top.
        appendNextPage();
        textView.setText(joinPages());
        scrollView.setScrollY(0);
    }

    /**
     * Rebuilds the display text from pageTexts with the indent, CRLF and blank-line spacing that
     * readPages and appendPages use.
     */
    private StringBuilder joinPages() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < pageTexts.size(); i++) {
            b.append(indent).append(pageTexts.get(i)).append("\r\n");
            for (int j = 0; j < paragraphSpacing; j++) {
                b.append("\r\n");
            }
        }
        return b;
    }
}
