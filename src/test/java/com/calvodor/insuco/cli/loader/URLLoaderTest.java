package com.calvodor.insuco.cli.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.calvodor.insuco.cli.TestBackend;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

public class URLLoaderTest {

    @Test
    public void loadBinaryDataReplacesTheFileWithTheAnswer() throws Exception {
        TestBackend backend = new TestBackend("\u00e9t\u00e9\u0000data");
        File dest = File.createTempFile("urlloader", ".bin");
        Files.write(dest.toPath(), "an older and longer content".getBytes("UTF-8"));
        Properties cookies = new Properties();
        cookies.setProperty("session", "abc123");
        URLLoader loader = new URLLoader(backend.url() + "/file");
        loader.setParameter("name", "a b");
        try {
            loader.loadBinaryData(cookies, dest);
        } finally {
            backend.stop();
        }
        assertArrayEquals("\u00e9t\u00e9\u0000data".getBytes("UTF-8"), Files.readAllBytes(dest.toPath()));
        assertEquals("session=abc123", backend.cookies.get(0));
        assertEquals("name=a+b&", backend.bodies.get(0));
        dest.delete();
    }
}
