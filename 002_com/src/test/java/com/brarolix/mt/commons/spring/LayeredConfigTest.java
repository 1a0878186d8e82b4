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
 * C5: MTAppsPropertyPlaceholderConfigurer, SystemPropertiesHelper and TestHelper with the files of
 * -Dcom.brarolix.topdir/config/{global,env,local} (testApplicationContext.xml).
 */
public class LayeredConfigTest {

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
        savedSystem = (Properties) System.getProperties().clone();
        top = File.createTempFile("topdir", "");
        top.delete();
        // env/c5app and local/common.system are absent: skipped
        write("global/common.system", "c5.name=global\nc5.url=http://global\nc5.level=global-common\n");
        write("global/c5app", "c5.level=global-app\nc5.api=${c5.url}/api\n");
        write("env/common.system", "c5.url=http://env:8080\nc5.level=env-common\n");
        write("local/c5app", "c5.level=local-app\n");
        System.setProperty("com.brarolix.topdir", top.getPath());
    }

    @After
    public void tearDown() throws IOException {
        System.setProperties(savedSystem);
        FileUtils.deleteDirectory(top);
    }

    private void write(String name, String text) throws IOException {
        File f = new File(top, "config/" + name + ".properties");
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("ISO-8859-1"));
        out.close();
    }

    @Test
    public void laterFilesWinAndSystemPropertiesOverride() throws Exception {
        System.setProperty("c5.name", "from-system");

        Stub stub = (Stub) TestHelper.newStub(Stub.class, true);

        Settings s = stub.settings;
        assertEquals("from-system", s.name);
        assertEquals("local-app", s.level);
        assertEquals("http://env:8080/api", s.api);

        // messages hold the files' values, nested placeholders resolved
        Locale l = Locale.getDefault();
        assertEquals("local-app", stub.properties.getMessage("c5.level", null, l));
        assertEquals("global", stub.properties.getMessage("c5.name", null, l));
        assertEquals("http://env:8080/api", stub.properties.getMessage("c5.api", null, l));
        assertEquals("none", stub.properties.getMessage("c5.missing", null, "none", l));
        try {
            stub.properties.getMessage("c5.missing", null, l);
            fail();
        } catch (NoSuchMessageException expected) {
        }

        // only the chosen key is exposed; the helper adds its own
        assertEquals("http://env:8080/api", System.getProperty("c5.api"));
        assertEquals(null, System.getProperty("c5.level"));
        assertEquals("http://env:8080/api/helper", System.getProperty("c5.helper"));
    }

    @Test
    public void testHelperSharesOneContext() {
        Settings s = (Settings) TestHelper.getBean("settings");
        assertEquals("local-app", s.level);
        assertSame(s, TestHelper.getBean("settings"));

        System.setProperty("springContext", "remote");
        assertEquals("/remoteApplicationContext.xml", TestHelper.getConfigLocations()[0]);
    }

    @Test(expected = IllegalArgumentException.class)
    public void messagesNeedLoadedProperties() {
        new MTAppsPropertyPlaceholderConfigurer().getMessage("c5.name", null, Locale.getDefault());
    }
}
