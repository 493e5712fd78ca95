/*
 * Follows the registration button from the main screen into RegistrationActivity and checks that a
 * key which cannot be valid is refused. The test checks the started intent and its extra holding
 * the controller's machine number, then builds the activity from that intent. It waits until the
 * registration code is visible, enters a five-digit key, and expects a refusal toast and a cleared
 * field, with the activity still open and a cancelled result.
 */
package com.dalvevex.visu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInMachine;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Test
    public void wrongKeyIsRefusedWithItsText() throws Exception {
        MainActivity main = StandInMachine.startConnected(new StandInMachine(1, 3));
        main.findViewById(R.id.button_main_registration).performClick();
        // Robolectric does not launch the activity on click; it only records the intent, which the
        // test then reads here.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(String.valueOf(main.driveController.macNumber), started.getStringExtra("REGISTRATION_MACHINE_CODE"));

        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class, started).setup().get();
        TextView code = reg.findViewById(R.id.registration_textView_registration_code);
        // no route to the vendor site here: the check reports offline and the code is shown
        for (int i = 0; i < 100 && code.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(reg.getString(R.string.Registration_Code) + " " + main.driveController.macNumber, code.getText().toString());

        EditText key = reg.findViewById(R.id.registration_edittext);
        key.setText("10000"); // the key is kept to four digits, so five are always wrong
        reg.findViewById(R.id.registration_button_registrate).performClick();
        assertEquals(reg.getString(R.string.invalid_code_entered_please_try_again), ShadowToast.getTextOfLatestToast());
        // After a refusal the field is emptied, so the next attempt starts blank.
        assertEquals("", key.getText().toString());
        assertFalse(reg.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(reg).getResultCode());
    }
}
