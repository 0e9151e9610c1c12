package com.dortatix.framework.services.device.helpers.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.res.ids.ViewIds;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.Phone;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsPreviewActivityTest {
    /** The preview's picture folder, relative to the working directory as on the phone. */
    static final File pictures = new File("data/local/tmp/hwd_res");
    final List<Short> results = new ArrayList<>();

    DiagnosticsPreviewActivity preview(int context, boolean failButton) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getShortExtra("Result", (short) -1));
            }
        }, new IntentFilter("com.dortatix.framework.services.device.agent.com.com.mce.diagnostics.diagnostics.DiagnosticsPreviewActivity_Results" + context));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiagnosticsPreviewActivity.class)
                .putExtra("context", context).putExtra("title", "Speaker").putExtra("icon", "iconaudio.svg")
                .putExtra("image", "previewImage.svg").putExtra("instructions", "Turn the volume up")
                .putExtra("previewHasFailButton", failButton);
        return Robolectric.buildActivity(DiagnosticsPreviewActivity.class, intent).setup().get();
    }

    short click(DiagnosticsPreviewActivity screen, int button) {
        screen.findViewById(button).performClick();
        Phone.idleUntil(() -> !results.isEmpty());
        assertTrue(screen.isFinishing());
        return results.remove(0);
    }

    @After
    public void removePictures() {
        for (File picture : pictures.listFiles()) {
            picture.delete();
        }
        for (File folder = pictures; folder != null; folder = folder.getParentFile()) {
            folder.delete();
        }
    }

    @Test
    public void showsTheTestAndEachButtonSendsItsResult() throws Exception {
        pictures.mkdirs();
        for (String name : new String[] {"iconaudio.svg", "previewImage.svg"}) {
            try (FileWriter svg = new FileWriter(new File(pictures, name))) {
                svg.write("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"10\" height=\"10\"><rect width=\"10\" height=\"10\" fill=\"#2E7D32\"/></svg>");
            }
        }
        DiagnosticsPreviewActivity started = preview(51, true);
        assertEquals("Speaker", ((TextView) started.findViewById(ViewIds.textview_preview_header)).getText().toString());
        assertEquals("Turn the volume up", ((TextView) started.findViewById(ViewIds.textview_preview_instructions)).getText().toString());
        assertNotNull(((ImageView) started.findViewById(ViewIds.imgview_preview_icon)).getDrawable());
        assertNotNull(((ImageView) started.findViewById(ViewIds.imgview_preview_full)).getDrawable());
        assertEquals(3, click(started, ViewIds.layout_btn_preview_diagnostics_start));

        assertEquals(0, click(preview(52, true), ViewIds.btn_preview_diagnostics_skip));
        assertEquals(2, click(preview(53, true), ViewIds.btn_preview_diagnostics_fail));
        assertEquals(1, click(preview(54, true), ViewIds.btn_preview_diagnostics_abort));

        DiagnosticsPreviewActivity noFail = preview(55, false);
        assertEquals(View.INVISIBLE, noFail.findViewById(ViewIds.btn_preview_diagnostics_fail).getVisibility());
        noFail.findViewById(ViewIds.btn_preview_diagnostics_fail).performClick();
        assertEquals(0, click(noFail, ViewIds.btn_preview_diagnostics_skip));
    }
}
