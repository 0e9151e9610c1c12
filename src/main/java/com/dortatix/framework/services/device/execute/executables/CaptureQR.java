package com.dortatix.framework.services.device.execute.executables;

import android.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import com.dortatix.diagnostics.R;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.io.Serializable;

import app.res.ids.ViewIds;

/**
 * The QR scan screen: the camera view of zxing's CaptureActivity, which reads the scan extras
 * (SCAN_FORMATS, ...) and returns the code as its result, under the page's description text and a
 * button that leaves without a result. Extras: QRtextDesc (the description), actionbarVisible,
 * QRTitle (the title, or Boolean true for the app's own).
 */
public class CaptureQR extends CaptureActivity
{
    @Override
    protected DecoratedBarcodeView initializeContent()
    {
        setContentView(R.layout.activity_capture_qr);

        ((TextView) findViewById(ViewIds.descText)).setText(getIntent().getStringExtra("QRtextDesc"));
        findViewById(ViewIds.backButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        Serializable title = getIntent().getSerializableExtra("QRTitle");
        if (title instanceof String)
        {
            setTitle((String) title);
        }
        ActionBar actionBar = getActionBar();
        if (actionBar != null && !getIntent().getBooleanExtra("actionbarVisible", true))
        {
            actionBar.hide();
        }

        return (DecoratedBarcodeView) findViewById(ViewIds.barcodeView);
    }
}
