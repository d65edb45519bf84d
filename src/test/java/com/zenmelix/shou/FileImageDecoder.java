package com.zenmelix.shou;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * Robolectric's default (legacy) graphics has no ImageDecoder for a file descriptor, which
 * ImageView.setImageURI uses for a file or content Uri, and native graphics has no Linux Arm build.
 * This one reads the file and decodes its bytes as the legacy decoder does (robolectric.properties).
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class FileImageDecoder extends ShadowImageDecoder {

    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
            ImageDecoder.Source src) throws IOException {
        byte[] data = new FileInputStream(fd).readAllBytes();
        return ImageDecoder_nCreateByteArray(data, 0, data.length, src);
    }
}
