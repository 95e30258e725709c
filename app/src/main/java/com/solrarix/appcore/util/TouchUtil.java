/*
 * Builds touch listeners that shrink a view to 96% while it is pressed and restore full size when
 * the press ends. Both return false from onTouch, so the view's own touch and click handling still
 * receives each event. The second variant shrinks on press only when the view is enabled and
 * SqliteHelper.helper reports an ok network status.
 */
package com.solrarix.appcore.util;

import android.view.MotionEvent;
import android.view.View;

import com.solrarix.appcore.db.SqliteHelper;

public class TouchUtil {

    public static View.OnTouchListener getTouchScaleListener(){
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // A press on a disabled view is ignored here, but later events still reach the
                // restore branch and set the scale back to 1.
                if(!view.isEnabled() && event.getAction()==MotionEvent.ACTION_DOWN)
                    return false;
                int action=event.getAction();
                switch (action){
                    case MotionEvent.ACTION_DOWN :
                        view.setScaleX(0.96F);
                        view.setScaleY(0.96F);
                        break;
                    // Hover exit, cancel and up all restore full size, so an interrupted press
                    // does not leave the view shrunk.
                    case MotionEvent.ACTION_HOVER_EXIT :
                    case MotionEvent.ACTION_CANCEL :
                    case MotionEvent.ACTION_UP :
                        view.setScaleX(1.0F);
                        view.setScaleY(1.0F);
                        break;
                }
                return false;
            }
        };
    }

    public static View.OnTouchListener getTouchScaleWithNetListener(){
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Scales only if the view is enabled and the network status reports ok when the
                // press begins; the scale is always restored on up, cancel or hover exit.
                int action=event.getAction();
                if(action!=MotionEvent.ACTION_DOWN || (view.isEnabled() && SqliteHelper.helper.getNetworkStatus().isOk())){
                    switch (action){
                        case MotionEvent.ACTION_DOWN :
                            view.setScaleX(0.96F);
                            view.setScaleY(0.96F);
                            break;
                        case MotionEvent.ACTION_HOVER_EXIT :
                        case MotionEvent.ACTION_CANCEL :
                        case MotionEvent.ACTION_UP :
                            view.setScaleX(1.0F);
                            view.setScaleY(1.0F);
                            break;
                    }
                }
                return false;
            }
        };
    }
}
