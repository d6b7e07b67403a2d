/*
 * Adds spacing between RecyclerView items and draws dividers into it, either from a drawable
 * resource or as a painted solid color. getItemOffsets reserves a gap on each item's bottom, right
 * or both sides according to the mode. onDraw then paints bands into those gaps beside each
 * attached child. In grid mode the span count and the layout manager's orientation decide which
 * items sit on the final row or column. Each constructor sets only one of the drawable and the
 * paint, and the draw helpers render whichever is non-null.
 */
package com.ixnetro.base.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

public class ListDividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * Set only by the resource constructor; it stays null when the color constructor is used, so
     * drawing falls to the paint.
     */
    private Drawable divider;

    /**
     * 方向: 0 底部分割线, 1 右侧分割线, 2 网格
     */
    private int orientation;

    /**
     * 分割线厚度
     */
    private int dividerSize = 2;
    /**
     * Set only by the color constructor; null when a drawable supplies the divider.
     */
    private Paint paint;

    public ListDividerDecoration(Context context, int orientation, int resId) {
        setOrientation(orientation);
        divider = ContextCompat.getDrawable(context, resId);
        // The drawable's intrinsic height replaces the default of 2 as the thickness used for both
        // the offsets and the drawn bands.
        dividerSize = divider.getIntrinsicHeight();
    }

    public ListDividerDecoration(Context context, int orientation, int dividerSize, int dividerColor) {
        setOrientation(orientation);
        this.dividerSize = dividerSize;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(dividerColor);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setOrientation(int orientation) {
        if (orientation < 0 || orientation > 2) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Layout position is compared against the last adapter index. With 5 items the last index
        // is 4, so in modes 0 and 1 only position 4 gets no trailing gap.
        int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
        int lastPosition = parent.getAdapter().getItemCount() - 1;

        switch (orientation) {
            case 0:
                outRect.set(0, 0, 0, position != lastPosition ? dividerSize : 0);
                break;
            case 1:
                outRect.set(0, 0, position != lastPosition ? dividerSize : 0, 0);
                break;
            case 2:
                // Passing lastPosition + 1 gives the helpers the full item count; getSpanCount
                // gives -1 for layout managers that are not grids.
                int spanCount = getSpanCount(parent);
                // Because the checks run in this order, an item on the final row gets only a right
                // gap even if it also ends a column. An item that ends a column elsewhere gets
                // only a bottom gap, and all others get both.
                if (isLastRow(parent, position, spanCount, lastPosition + 1)) {
                    outRect.set(0, 0, dividerSize, 0);
                } else if (isLastColumn(parent, position, spanCount, lastPosition + 1)) {
                    outRect.set(0, 0, 0, dividerSize);
                } else {
                    outRect.set(0, 0, dividerSize, dividerSize);
                }
                break;
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);

        // ItemDecoration.onDraw runs before the children are drawn, so these bands sit under the
        // item views; mode 2 paints both the bottom and the right bands.
        if (orientation == 1) {
            drawHorizontal(c, parent);
        } else if (orientation == 0) {
            drawVertical(c, parent);
        } else {
            drawVertical(c, parent);
            drawHorizontal(c, parent);
        }
    }

    /**
     * Paints a band under every attached child, spanning the parent's width inside its padding.
     * For a child whose bottom is 200, with a bottom margin of 8 and a thickness of 2, the band
     * covers y 208 to 210.
     */
    private void drawVertical(Canvas c, RecyclerView parent) {
        int left = parent.getPaddingLeft();
        int right = parent.getMeasuredWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + dividerSize;
            if (null != divider) {
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
            if (null != paint) {
                c.drawRect(left, top, right, bottom, paint);
            }
        }
    }

    /**
     * Works like drawVertical turned sideways: a band starts at each child's right edge plus its
     * right margin and runs from the parent's top padding to its bottom padding edge.
     */
    private void drawHorizontal(Canvas c, RecyclerView parent) {
        int top = parent.getPaddingTop();
        int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int left = child.getRight() + params.rightMargin;
            int right = left + dividerSize;
            if (null != divider) {
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
            if (null != paint) {
                c.drawRect(left, top, right, bottom, paint);
            }
        }
    }


    /**
     * 获取GridLayoutManager和StaggeredGridLayoutManager的列数
     * @return
     */
    private int getSpanCount(RecyclerView parent) {
        // Stays -1 when the layout manager is neither grid type.
        int spanCount = -1;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            spanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        }
        return spanCount;
    }

    /**
     * 是否为最后一排
     * @param parent
     * @param pos 当前view的position
     * @param spanCount
     * @param childCount
     * @return
     */
    private boolean isLastRow(RecyclerView parent, int pos, int spanCount, int childCount) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            int orientation = ((GridLayoutManager) layoutManager).getOrientation();
            // GridLayoutManager's orientation is compared with the StaggeredGridLayoutManager
            // constant, and both carry the same vertical value. In a vertical grid each row holds
            // spanCount items, so the final row begins after the last full row.
            if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                // The first index of the final row, partly filled or full. For example, 10 items in
                // 3 spans gives 10 - 1 = 9, so only position 9 counts; 9 items give 9 - 3 = 6.
                childCount = childCount - (childCount % spanCount == 0 ? spanCount : childCount % spanCount);
                return pos >= childCount;
            } else {
                // In a horizontal grid the spans run down each column, so the item that ends a
                // column counts as being on the last row; for 3 spans these are positions 2, 5, 8
                // and so on.
                return (pos + 1) % spanCount == 0;
            }
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            int orientation = ((StaggeredGridLayoutManager) layoutManager).getOrientation();
            if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                childCount = childCount - (childCount % spanCount == 0 ? spanCount : childCount % spanCount);
                // 如果是最后一行，则不需要绘制底部
                return pos >= childCount;
            } else {
                return (pos + 1) % spanCount == 0;
            }
        }
        // Layout managers that are not grids never report a last row.
        return false;
    }


    /**
     * 是否为最后一列
     * @param parent
     * @param pos
     * @param spanCount
     * @param childCount
     * @return
     */
    private boolean isLastColumn(RecyclerView parent, int pos, int spanCount, int childCount) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            int orientation = ((GridLayoutManager) layoutManager).getOrientation();
            if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                // In a vertical grid the item that fills the last span of a row ends a column;
                // with 4 spans these are positions 3, 7 and 11.
                return (pos + 1) % spanCount == 0;
            } else {
                // In a horizontal grid each column holds spanCount items. With 11 items and 4
                // spans this gives 11 - 3 = 8, so positions 8, 9 and 10 count.
                childCount = childCount - childCount % spanCount;
                // 如果是最后一列，则不需要绘制右边
                return pos >= childCount;
            }
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            int orientation = ((StaggeredGridLayoutManager) layoutManager).getOrientation();
            if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                // 如果是最后一列，则不需要绘制右边
                return (pos + 1) % spanCount == 0;
            } else {
                childCount = childCount - childCount % spanCount;
                return pos >= childCount;
            }
        }
        return false;
    }

}
