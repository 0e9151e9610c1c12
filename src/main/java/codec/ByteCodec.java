package codec;

import android.util.Base64;

/** Turns the Base64 text of a backed-up MMS part (MmsBackupTask) back into its bytes. */
public class ByteCodec {
    public byte[] transform(byte[] text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
