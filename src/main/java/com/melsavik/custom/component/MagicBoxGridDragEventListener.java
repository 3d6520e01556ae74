/*
 * Reacts to drag events on grid cells. It accepts only plain-text drags, tints the hovered cell
 * with a selection colour or a translucent red depending on the listener's canDrop(), and
 * auto-scrolls the vertical and horizontal scroll views as the drag nears their edges. The cell's
 * background and overlay colours are saved on ACTION_DRAG_ENTERED and written back on
 * ACTION_DRAG_EXITED or ACTION_DROP, so those two rely on an earlier enter. The
 * MagicBoxDropItemListener decides whether a drop is allowed, is told of allowed drops, and is
 * told when the drag ends.
 */
package com.melsavik.custom.component;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.DragEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;

import com.melsavik.additio.R;
import com.melsavik.grid.GridColumnValueView;

public class MagicBoxGridDragEventListener implements View.OnDragListener {
    private Context context;
    private ScrollView verticalScrollView;
    private HorizontalScrollView horizontalScrollView;

    /**
     * Colours saved when a cell is entered, kept in a single pair of fields, so they always belong
     * to whichever cell was entered last.
     */
    private Integer oldViewRealBackgroundColor;
    private Integer oldViewOverlayBackgroundColor;

    private MagicBoxDropItemListener magicBoxDropItemListener;

    public MagicBoxGridDragEventListener(Context context, ScrollView verticalScrollView,
                                         HorizontalScrollView horizontalScrollView, MagicBoxDropItemListener magicBoxDropItemListener) {
        this.context = context;
        this.verticalScrollView = verticalScrollView;
        this.horizontalScrollView = horizontalScrollView;
        this.magicBoxDropItemListener = magicBoxDropItemListener;
    }

    @Override
    public boolean onDrag(View view, DragEvent event) {
        final int action = event.getAction();

        // Every view this listener is registered on must be a GridColumnValueView, or this cast
        // throws ClassCastException.
        GridColumnValueView cell = (GridColumnValueView) view;

        switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Determines if this View can accept the dragged data
                if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                    view.invalidate();
                    return true;
                }
                // Returning false means this view gets no further events for this drag, including
                // the drop.
                return false;

            case DragEvent.ACTION_DRAG_LOCATION:
                // Runs on every location update, so holding the drag near an edge keeps scrolling
                // 30 pixels per event.
                handleScrollViewByLocation(cell, event);
                return true;

            case DragEvent.ACTION_DRAG_ENTERED:
                oldViewRealBackgroundColor = cell.getRealBackgroundColor();
                oldViewOverlayBackgroundColor = cell.getOverlayBackgroundColor();
                if (magicBoxDropItemListener.canDrop()) {
                    cell.setOverlayBackgroundColor(ContextCompat.getColor(context, R.color.grid_selected_cell));
                } else {
                    int color = ContextCompat.getColor(context, R.color.additio_red);
                    // Alpha for 40% opacity: 255 * 40 / 100 = 102 in integer arithmetic.
                    int transparentColorAlpha40 = (255 * 40) / 100;
                    int transparentColor = Color.argb(transparentColorAlpha40, Color.red(color), Color.green(color), Color.blue(color));

                    cell.setOverlayBackgroundColor(transparentColor);
                }

                view.invalidate();

                return true;

            case DragEvent.ACTION_DRAG_ENDED:
                view.invalidate();

                event.getResult();
                // ACTION_DRAG_ENDED reaches every view that returned true on ACTION_DRAG_STARTED,
                // so onDragExit may run once per such cell for a single drag.
                magicBoxDropItemListener.onDragExit();

                return true;

            case DragEvent.ACTION_DRAG_EXITED:
                // Restore the colors saved when the drag entered the cell
                cell.setRealBackgroundColor(oldViewRealBackgroundColor);
                cell.setOverlayBackgroundColor(oldViewOverlayBackgroundColor);

                view.invalidate();

                return true;

            case DragEvent.ACTION_DROP:

                // Gets the item containing the dragged data
                ClipData.Item item = event.getClipData().getItemAt(0);

                // Gets the text data from the item.
                item.getText();

                // The drop is always consumed, but the listener acts on it only when canDrop()
                // allows it.
                if (magicBoxDropItemListener.canDrop()) {
                    magicBoxDropItemListener.onDragDrop();
                }

                if (cell != null) {
                    cell.setRealBackgroundColor(oldViewRealBackgroundColor);
                    cell.setOverlayBackgroundColor(oldViewOverlayBackgroundColor);
                }

                view.invalidate();

                // Returns true. DragEvent.getResult() will return true.
                return true;

            default:
                break;
        }
        return false;
    }

    /**
     * Converts the drag point from cell-local coordinates to coordinates relative to the scroll
     * views' on-screen origins, then scrolls 30 pixels toward any edge closer than three quarters
     * of a cell. For example, a 100-pixel-wide cell gives margin_x 75, so a point 50 pixels from
     * the left scrolls left, and in an 800-pixel-wide view a point at 740 scrolls right because
     * 740 + 75 > 800.
     */
    private void handleScrollViewByLocation(final View dragView, DragEvent dragEvent) {
        int[] verticalCoord = new int[2];
        verticalScrollView.getLocationOnScreen(verticalCoord);

        int[] horizontalCoord = new int[2];
        horizontalScrollView.getLocationOnScreen(horizontalCoord);

        int[] dragViewCoord = new int[2];
        dragView.getLocationOnScreen(dragViewCoord);

        //Get the visible rect of the container
        Rect rectOfVisibleArea = new Rect(0, 0, horizontalScrollView.getWidth(), verticalScrollView.getHeight());

        //Get the X,Y coord of the drag gesture
        int dragX = Math.round(dragEvent.getX());
        int dragY = Math.round(dragEvent.getY());

        //Get the X,Y of the gesture relative to the scroll views
        int xCoordInsideGrid = dragX + (dragViewCoord[0] - horizontalCoord[0]);
        // X is measured from the horizontal scroll view's left edge and Y from the vertical scroll
        // view's top edge.
        int yCoordInsideGrid = dragY + (dragViewCoord[1] - verticalCoord[1]);

        // Calculate the area to set margins
        int margin_x = (int) (dragView.getWidth() * 0.75);
        int margin_y = (int) (dragView.getHeight() * 0.75);

        //Scroll when the drag is close to an edge
        if (xCoordInsideGrid < margin_x) {
            horizontalScrollView.scrollBy(-30, 0);
        }
        if ((xCoordInsideGrid + margin_x) > rectOfVisibleArea.right) {
            horizontalScrollView.scrollBy(30, 0);
        }
        if (yCoordInsideGrid < margin_y) {
            verticalScrollView.scrollBy(0, -30);
        }
        if ((yCoordInsideGrid + margin_y) > verticalScrollView.getHeight()) {
            verticalScrollView.scrollBy(0, 30);
        }
    }

    /**
     * canDrop() is asked on enter to pick the tint and on drop to gate onDragDrop(); onDragExit()
     * runs on drag end whether or not a drop happened.
     */
    public interface MagicBoxDropItemListener {
        boolean canDrop();

        void onDragDrop();

        void onDragExit();
    }
}
