/*
 * Shows MnemonicsDialogFragment for mnemonic "1" from the seeded database on a bare
 * AppCompatActivity, checks its title and content, then closes it.
 */
package com.qualadex.android.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.R;
import com.qualadex.android.model.MnemonicAsset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/**
 * The mnemonic overlay on the seed content: the stored mnemonic's title and content show,
 * and close dismisses it.
 */
@RunWith(RobolectricTestRunner.class)
public class MnemonicsDialogFragmentTest {

    @Test
    public void showsStoredMnemonicAndCloses() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Applies the app theme so the dialog's views inflate with the app's styled attributes.
        activity.setTheme(R.style.AppTheme);
        ArrayList<MnemonicAsset> mnemonics = new ArrayList<>();
        mnemonics.add(AssetHelper.loadMnemonic(activity.getContentResolver(), "1"));
        MnemonicsDialogFragment dialog = MnemonicsDialogFragment.newInstance(mnemonics);
        dialog.show(activity.getSupportFragmentManager(), "mnemonic");
        // Lets the show transaction commit so the dialog's view exists before getView is used.
        ShadowLooper.idleMainLooper();

        TextView title = dialog.getView().findViewById(R.id.mnemonics_title);
        TextView content = dialog.getView().findViewById(R.id.content);
        assertEquals("ABCs of CPR", title.getText().toString());
        assertEquals("Airway, Breathing, Circulation", content.getText().toString());

        dialog.getView().findViewById(R.id.btn_close).performClick();
        // Dismissal also goes through a transaction, so the looper is idled before isAdded is
        // checked.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isAdded());
    }
}
