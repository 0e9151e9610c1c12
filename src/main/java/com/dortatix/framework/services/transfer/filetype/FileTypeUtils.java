package com.dortatix.framework.services.transfer.filetype;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.dortatix.framework.services.transfer.handlers.TransferHandlerUtils;

import java.io.ByteArrayOutputStream;

public class FileTypeUtils {

    /** The drawable drawn at its own size (at least 1x1) as a Base64 PNG. */
    public static String drawableToBase64String(Drawable drawable) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransferHandlerUtils.drawableToBitmap(drawable).compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** The image of a Base64 string; an empty or broken string gives an empty drawable. */
    public static Drawable base64StringToDrawable(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return new BitmapDrawable(Resources.getSystem(), BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
    }
}
