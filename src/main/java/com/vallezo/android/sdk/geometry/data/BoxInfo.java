package com.vallezo.android.sdk.geometry.data;

import android.graphics.RectF;
import android.util.Log;

/**
 * One page (or one layout container) placed in the document plane. The same class is the box
 * managers' viewport: its box is the visible window in document coordinates at the current scale,
 * its id the current page and its actualScale the current scale.
 * Written in Java so that Kotlin callers can use both the property and the accessor form.
 */
public class BoxInfo {
    private static final String TAG = "BoxInfo";
    // Tolerance for the edge test, so float noise does not hide the first or last position; the
    // callers do not say which, half a pixel is taken.
    private static final float EDGE_EPSILON = 0.5f;
    private static final float ASPECT_CHECK_RATIO = 2f;

    private String id = "";
    private RectF box = new RectF();
    private final RectF visibleRect = new RectF();
    // The page at scale 1, with a zero origin.
    private final RectF originRectF = new RectF();
    private float actualScale = 1f;
    private BoxCellInfo cellInfo = new BoxCellInfo(0, 0);
    private BoxChildInfo noteInfo;
    private BoxChildInfo contentInfo;
    private BoxExtraInfo extraInfo;
    private Throwable nanTrace;

    public BoxInfo() {
    }

    /**
     * The given rect is kept as the box, and its size is taken as the size at scale 1.
     */
    public BoxInfo(String id, RectF box) {
        this.id = id;
        this.box = box;
        originRectF.set(0f, 0f, box.width(), box.height());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public RectF getBox() {
        return box;
    }

    public void setBox(RectF box) {
        this.box = box;
    }

    public RectF getVisibleRect() {
        return visibleRect;
    }

    public float getActualScale() {
        return actualScale;
    }

    /**
     * Only the scale value: the box keeps its size.
     */
    public void setActualScale(float actualScale) {
        this.actualScale = actualScale;
    }

    public float getScale() {
        return actualScale;
    }

    /**
     * Sets the scale and resizes the box to the origin size times the scale, keeping left and top.
     */
    public void setScale(float scale) {
        actualScale = scale;
        box.right = box.left + originRectF.width() * scale;
        box.bottom = box.top + originRectF.height() * scale;
        recordNaN();
    }

    public RectF getOriginRectF() {
        return originRectF;
    }

    // Pages carry no margins of their own here, so the rect with margins is the origin rect.
    public RectF getOriginRectFWithMargin() {
        return new RectF(originRectF);
    }

    public BoxChildInfo getNoteInfo() {
        return noteInfo;
    }

    public void setNoteInfo(BoxChildInfo noteInfo) {
        this.noteInfo = noteInfo;
    }

    public BoxChildInfo getContentInfo() {
        return contentInfo;
    }

    public void setContentInfo(BoxChildInfo contentInfo) {
        this.contentInfo = contentInfo;
    }

    public BoxExtraInfo getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(BoxExtraInfo extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setCellInfo(BoxCellInfo cellInfo) {
        this.cellInfo = cellInfo;
    }

    public BoxCellInfo getCellInfoCopy() {
        return cellInfo.copy(cellInfo.getRowIndex(), cellInfo.getColumnIndex());
    }

    public int rowIndex() {
        return cellInfo.getRowIndex();
    }

    public int columnIndex() {
        return cellInfo.getColumnIndex();
    }

    // The callers only need a key unique per cell; "row_column" is the plainest.
    public String getCellKey() {
        return rowIndex() + "_" + columnIndex();
    }

    /**
     * The rect of this box's grid cell at scale 1, every cell having the origin size.
     */
    public RectF getCellOriginRectFCopy() {
        float w = originRectF.width();
        float h = originRectF.height();
        return new RectF(columnIndex() * w, rowIndex() * h, (columnIndex() + 1) * w, (rowIndex() + 1) * h);
    }

    public BoxInfo copy() {
        BoxInfo copy = new BoxInfo(id, new RectF(box));
        copy.originRectF.set(originRectF);
        copy.visibleRect.set(visibleRect);
        copy.actualScale = actualScale;
        copy.cellInfo = getCellInfoCopy();
        copy.noteInfo = noteInfo == null ? null : noteInfo.copy();
        copy.contentInfo = contentInfo == null ? null : contentInfo.copy();
        copy.extraInfo = extraInfo == null ? null : extraInfo.copy(extraInfo.getContentPath());
        copy.nanTrace = nanTrace;
        return copy;
    }

    public void offset(float dx, float dy) {
        box.offset(dx, dy);
    }

    public void offsetTo(float x, float y) {
        box.offsetTo(x, y);
    }

    public void moveToBottom(float bottom) {
        box.offsetTo(box.left, bottom - box.height());
    }

    public float left() {
        return box.left;
    }

    public float top() {
        return box.top;
    }

    public float right() {
        return box.right;
    }

    public float bottom() {
        return box.bottom;
    }

    public float width() {
        return box.width();
    }

    public float height() {
        return box.height();
    }

    /**
     * 0 when the horizontal span widened by gap overlaps the viewport's, -1 when it lies wholly
     * left of it and 1 when wholly right; a span that only touches the viewport is not visible and
     * counts as outside. Callers only test for 0; the signs are the plainest choice, as they cannot
     * be read from them.
     */
    public int horCheck(BoxInfo viewport, float gap) {
        return spanCheck(box.left - gap, box.right + gap, viewport.box.left, viewport.box.right);
    }

    /**
     * The vertical counterpart of horCheck: -1 above, 1 below.
     */
    public int verCheck(BoxInfo viewport, float gap) {
        return spanCheck(box.top - gap, box.bottom + gap, viewport.box.top, viewport.box.bottom);
    }

    public static int spanCheck(float start, float end, float viewStart, float viewEnd) {
        if (end <= viewStart) {
            return -1;
        }
        if (start >= viewEnd) {
            return 1;
        }
        return 0;
    }

    /**
     * Whether the boxes overlap; neither box changes.
     */
    public boolean intersect(BoxInfo other) {
        return RectF.intersects(box, other.box);
    }

    // Any positive overlap counts as visible, so boxes that only touch the viewport do not; the
    // callers give no threshold, so none is added.
    public boolean isVisibleIntersectWidth(BoxInfo viewport) {
        return Math.min(box.right, viewport.box.right) - Math.max(box.left, viewport.box.left) > 0f;
    }

    public boolean isVisibleIntersectHeight(BoxInfo viewport) {
        return Math.min(box.bottom, viewport.box.bottom) - Math.max(box.top, viewport.box.top) > 0f;
    }

    public boolean isAtEdge(ScrollEdge edge, RectF boundingRect) {
        if (edge == ScrollEdge.TOP) {
            return box.top <= boundingRect.top + EDGE_EPSILON;
        }
        return box.bottom >= boundingRect.bottom - EDGE_EPSILON;
    }

    /**
     * The box in viewport coordinates, not clipped; the children follow.
     */
    public void updateVisibleRect(RectF viewportRect) {
        visibleRect.set(box);
        visibleRect.offset(-viewportRect.left, -viewportRect.top);
        if (noteInfo != null) {
            noteInfo.updateVisibleRect(viewportRect);
        }
        if (contentInfo != null) {
            contentInfo.updateVisibleRect(viewportRect);
        }
    }

    public void updateChildrenDisplayRectF() {
        if (noteInfo != null) {
            noteInfo.updateDisplayRect(box, actualScale);
        }
        if (contentInfo != null) {
            contentInfo.updateDisplayRect(box, actualScale);
        }
    }

    public RectF toZeroOriginRoundRectF() {
        return new RectF(0f, 0f, Math.round(width()), Math.round(height()));
    }

    /**
     * Scales the box so that its origin rect fits inside rect, keeping the aspect ratio.
     */
    public void scaleToViewport(RectF rect) {
        setScale(validScale(Math.min(rect.width() / originRectF.width(), rect.height() / originRectF.height())));
    }

    /**
     * As scaleToViewport, with the aspect check of aspectCheckedScale; the box keeps its left and
     * top.
     */
    public void scaleToViewportWithAspectScaleCheck(RectF rect) {
        setScale(validScale(aspectCheckedScale(originRectF, rect)));
    }

    /**
     * Fits the box into rect and centres it there, so that a layout pass can add the box's place
     * inside its container to the container's place; on an axis where the box is larger than rect
     * (the container grows to it) the box starts at rect's start. What the flag means cannot be
     * read from the callers, who all give false and update the children once the box has its final
     * place; it is taken to ask for the children to be updated here too.
     */
    public void scaleToViewportWithAspectScaleCheck(RectF rect, boolean updateChildren) {
        scaleToViewportWithAspectScaleCheck(rect);
        box.offsetTo(rect.left + Math.max(0f, rect.width() - box.width()) / 2f,
                rect.top + Math.max(0f, rect.height() - box.height()) / 2f);
        if (updateChildren) {
            updateChildrenDisplayRectF();
        }
    }

    /**
     * The scale that fits page into rect. The aspect check cannot be read from the callers; this
     * is the plainest rule that their worked examples agree with (a fitted box wider or taller
     * than its container): the page fits inside rect, unless that would fill less than
     * 1 / ASPECT_CHECK_RATIO of rect's other side, as a long strip of a page does; then the page
     * fills rect's other side and overflows along its own length.
     */
    public static float aspectCheckedScale(RectF page, RectF rect) {
        float widthScale = rect.width() / page.width();
        float heightScale = rect.height() / page.height();
        float fit = Math.min(widthScale, heightScale);
        float fill = Math.max(widthScale, heightScale);
        return fit * ASPECT_CHECK_RATIO < fill ? fill : fit;
    }

    // A scale that is not a finite positive number (an empty page or rect) keeps the current one.
    private float validScale(float scale) {
        return Float.isNaN(scale) || Float.isInfinite(scale) || scale <= 0f ? actualScale : scale;
    }

    public boolean isNaNBox() {
        return Float.isNaN(box.left) || Float.isNaN(box.top) || Float.isNaN(box.right)
                || Float.isNaN(box.bottom) || Float.isNaN(actualScale);
    }

    public String getDebugString() {
        return "id = " + id + ", box = " + box + ", visibleRect = " + visibleRect + ", actualScale = " + actualScale;
    }

    /**
     * Logs this box and, when known, where it first became NaN.
     */
    public void logNaNTrace() {
        Log.w(TAG, "NaN box: " + getDebugString(), nanTrace);
    }

    private void recordNaN() {
        if (nanTrace == null && isNaNBox()) {
            nanTrace = new Throwable("box became NaN");
        }
    }
}
