/*
 * Runs CreateWxJsonTool and CreateDimenTool for real against the project tree, with the working
 * directory as the project root, and checks their output. Before each run, absent records which
 * target folders and files do not exist yet. The finally blocks delete exactly those, so cleanup
 * happens even when an assertion fails.
 */
package com.solrarix.iot.homepro.util;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** The developer tools run from the project root; each test removes what the tool wrote and keeps what was there. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DevToolsTest {

    /** Files (and folders) among these that do not exist yet, deepest first: what a run may add. */
    private static List<File> absent(File... files) {
        List<File> out = new ArrayList<>();
        for (File f : files) {
            // Prepending reverses the order: with a folder passed before its files, the files come
            // first and are deleted before the folder, since File.delete fails on a non-empty
            // folder.
            if (!f.exists()) out.add(0, f);
        }
        return out;
    }

    private static void delete(List<File> added) {
        // Return values are ignored; a file that cannot be deleted is simply left behind.
        for (File f : added) f.delete();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void createWxJsonToolWritesScriptsFromAssetsJson() throws Exception {
        File dir = new File("app/src/main/assets/wxJson");
        File product = new File(dir, "product.js"), range = new File(dir, "value_range.js"), icon = new File(dir, "icon.js");
        // The folder is passed first so that, if it was created by the tool, it is removed last.
        List<File> added = absent(dir, product, range, icon);
        try {
            CreateWxJsonTool.main(new String[0]);
            assertTrue(product.length() > 0 && range.length() > 0 && icon.length() > 0);
            assertTrue(read(product).contains("{"));
        } finally {
            delete(added);
        }
    }

    @Test
    public void createDimenToolWritesScaledDimensPerSmallestWidth() throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream("screenMatch.properties")) {
            p.load(in);
        }
        List<File> added = new ArrayList<>();
        // The first entry of the comma-separated match_dp list is the one whose output is checked.
        String first = p.getProperty("match_dp").split(",")[0];
        for (String dp : p.getProperty("match_dp").split(",")) {
            File dir = new File("app/src/main/res/values-sw" + dp + "dp");
            // Both the values-swNNNdp folder and its dimens.xml are recorded for each density.
            added.addAll(absent(dir, new File(dir, "dimens.xml")));
        }
        try {
            CreateDimenTool.main(new String[0]);
            String xml = read(new File("app/src/main/res/values-sw" + first + "dp/dimens.xml"));
            // The expected value is 26 × first / base_dp, with a base of 360 by default; for first
            // = 400 that gives 10400 / 360 = 28.8889 after formatting with four decimals.
            float want = 26 * Integer.parseInt(first) / Float.parseFloat(p.getProperty("base_dp", "360"));
            assertTrue(xml, xml.contains("<dimen name=\"dp_26\">" + new java.text.DecimalFormat(".0000").format(want) + "dp</dimen>"));
            String base = read(new File("app/src/main/res/values/dimens.xml"));
            // The generated file must have as many dimen entries as the base values/dimens.xml.
            assertTrue(xml.split("<dimen ").length == base.split("<dimen ").length);
        } finally {
            delete(added);
        }
    }
}
