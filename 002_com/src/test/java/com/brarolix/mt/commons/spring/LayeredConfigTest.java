/*
 * Builds a temporary top directory with layered properties files and checks how
 * MTAppsPropertyPlaceholderConfigurer resolves them. Later layers win, system properties override
 * placeholders but not messages, and nested placeholders are resolved. setUp saves the system
 * properties and points com.brarolix.topdir at the directory, and tearDown restores both, so each
 * test sees only its own files.
 */
package com.brarolix.mt.commons.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.NoSuchMessageException;

/**
 * MTAppsPropertyPlaceholderConfigurer, SystemPropertiesHelper and TestHelper with the files of
 * -Dcom.brarolix.topdir/config/{global,env,local} (testApplicationContext.xml).
 */
public class LayeredConfigTest {

    /**
     * A target bean whose setters receive the resolved placeholder values.
     */
    public static class Settings {
        String name, level, api;
        public void setName(String name) { this.name = name; }
        public void setLevel(String level) { this.level = level; }
        public void setApi(String api) { this.api = api; }
    }

    public static class Stub {
        Settings settings;
        MTAppsPropertyPlaceholderConfigurer properties;
        public void setSettings(Settings settings) { this.settings = settings; }
        public void setProperties(MTAppsPropertyPlaceholderConfigurer properties) { this.properties = properties; }
    }

    private Properties savedSystem;
    private File top;

    @Before
    public void setUp() throws IOException {
        // A copy, so tearDown can restore the properties that the tests and the helper set.
        savedSystem = (Properties) System.getProperties().clone();
        // Creating and then deleting a temp file yields a unique unused path; write creates the
        // directories below it.
        top = File.createTempFile("topdir", "");
        top.delete();
        // env/layeredapp and local/common.system are absent: skipped
        write("global/common.system", "layered.name=global\nlayered.url=http://global\nlayered.level=global-common\n");
        write("global/layeredapp", "layered.level=global-app\nlayered.api=${layered.url}/api\n");
        write("env/common.system", "layered.url=http://env:8080\nlayered.level=env-common\n");
        write("local/layeredapp", "layered.level=local-app\n");
        System.setProperty("com.brarolix.topdir", top.getPath());
    }

    @After
    public void tearDown() throws IOException {
        System.setProperties(savedSystem);
        FileUtils.deleteDirectory(top);
    }

    private void write(String name, String text) throws IOException {
        // Each layer is config/<name>.properties under the top directory.
        File f = new File(top, "config/" + name + ".properties");
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        // ISO-8859-1 is the encoding that Properties.load reads.
        out.write(text.getBytes("ISO-8859-1"));
        out.close();
    }

    @Test
    public void laterFilesWinAndSystemPropertiesOverride() throws Exception {
        // Set before the context is built, so it can take part in resolving placeholders.
        System.setProperty("layered.name", "from-system");

        Stub stub = (Stub) TestHelper.newStub(Stub.class, true);

        Settings s = stub.settings;
        // Worked case: name comes from the system property and level from the last layer. api
        // comes from the global template filled in with the env URL.
        assertEquals("from-system", s.name);
        assertEquals("local-app", s.level);
        assertEquals("http://env:8080/api", s.api);

        // messages hold the files' values, nested placeholders resolved
        Locale l = Locale.getDefault();
        assertEquals("local-app", stub.properties.getMessage("layered.level", null, l));
        // Messages come from the files alone, so the system property does not change name.
        assertEquals("global", stub.properties.getMessage("layered.name", null, l));
        assertEquals("http://env:8080/api", stub.properties.getMessage("layered.api", null, l));
        // A default is returned for a missing key; without one, NoSuchMessageException is thrown.
        assertEquals("none", stub.properties.getMessage("layered.missing", null, "none", l));
        try {
            stub.properties.getMessage("layered.missing", null, l);
            fail();
        } catch (NoSuchMessageException expected) {
        }

        // only the chosen key is exposed; the helper adds its own
        assertEquals("http://env:8080/api", System.getProperty("layered.api"));
        // level is not exported to the system properties.
        assertEquals(null, System.getProperty("layered.level"));
        assertEquals("http://env:8080/api/helper", System.getProperty("layered.helper"));
    }

    @Test
    public void testHelperSharesOneContext() {
        Settings s = (Settings) TestHelper.getBean("settings");
        assertEquals("local-app", s.level);
        // Repeated lookups return the same bean from one shared context.
        assertSame(s, TestHelper.getBean("settings"));

        System.setProperty("springContext", "remote");
        // The springContext system property picks the context file name.
        assertEquals("/remoteApplicationContext.xml", TestHelper.getConfigLocations()[0]);
    }

    @Test(expected = IllegalArgumentException.class)
    public void messagesNeedLoadedProperties() {
        // A configurer that has loaded no files refuses messages.
        new MTAppsPropertyPlaceholderConfigurer().getMessage("layered.name", null, Locale.getDefault());
    }
}
