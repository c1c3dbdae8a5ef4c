/*
 * Compiles every file in the shader assets directory with the external glslangValidator and fails
 * on any nonzero exit; this is plain JUnit without Robolectric.
 */
package com.norvero.deleo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** Robolectric's GL compiles nothing: Debian's glslangValidator checks every shipped shader. */
public class ShaderTest {
    @Test
    public void everyShaderCompiles() throws Exception {
        // The path is relative to the working directory, and at least 11 shaders are expected.
        File[] shaders = new File("src/main/assets/shaders").listFiles();
        assertTrue(shaders.length >= 11);
        for (File shader : shaders) {
            Process p = new ProcessBuilder("glslangValidator", shader.getPath()).redirectErrorStream(true).start();
            // Output is read fully before waitFor so a full pipe cannot stall the process, and it
            // becomes the failure message.
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(out, 0, p.waitFor());
        }
    }
}
