package com.bigkoo.pickerview;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.FrameLayout;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerRelativeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Date;

/** A one-time timer's wheels never return a time before the range start (F2). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimePickerRelativeViewTest {

    @Test
    public void returnedTimeStaysWithinTheRange() {
        Application app = RuntimeEnvironment.getApplication();
        Date[] returned = new Date[1];
        Calendar start = Calendar.getInstance();
        start.set(2030, Calendar.MARCH, 10, 8, 30, 0);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.YEAR, 30);
        Calendar past = (Calendar) start.clone();
        past.add(Calendar.DAY_OF_MONTH, -3);

        TimePickerRelativeView picker = new TimePickerBuilder(app, (date, v) -> returned[0] = date)
                .setDecorView(new FrameLayout(app))
                .setDate(Calendar.getInstance())
                .setRangDate(start, end)
                .setType(new boolean[]{true, true, true, true, true, false})
                .buildRelativeView();
        picker.show();
        picker.setDate(past);
        picker.returnData();

        assertEquals(start.getTime(), returned[0]);
    }
}
