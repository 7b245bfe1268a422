// Stand-in for the video re-encoder: re-encoding needs the device's codecs, so this returns the
// path of an unchanged copy of the video.
package com.calteno.classes;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class VideoResolutionChanger {
    public String changeResolution(File source) throws IOException {
        File copy = new File(source.getParentFile(), "compressed_" + source.getName());
        Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return copy.getPath();
    }
}
