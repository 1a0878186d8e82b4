package com.brarolix.mt.commons.spring;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceResolvable;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;

/**
 * Loads several property files describing ENV environment for a cluster of MT apps.
 * Applications using this loader are assumed to have the expected properties.
 *
 * Search path for property file fragments:
 * <ol>
 *     <li>Global<ul>
 *         <li>$top/config/global/common.system.properties</li>
 *         <li>$top/config/global/{artifactId}.properties</li>
 *     </ul></li>
 *     <li>Env<ul>
 *         <li>$top/config/env/common.system.properties</li>
 *         <li>$top/config/env/{artifactId}.properties</li>
 *     </ul></li>
 *     <li>Local<ul>
 *         <li>$top/config/local/common.system.properties</li>
 *         <li>$top/config/local/{artifactId}.properties</li>
 *     </ul></li>
 * </ol>
 * where $top is given by the system property <code>com.brarolix.topdir</code>.
 *
 * <em>Note that the following settings are provided by default:
 * <ul>
 *     <li><code>systemPropertiesMode</code> is set to OVERRIDE, which means that both OS and JVM
 *     system properties will take precedence over anything in property files;</li>
 *     <li><code>ignoreResourceNotFound</code> is set to true, i.e. property files not found are
 *     skipped;</li>
 * </ul>
 *
 * As a <em>side effect</em>, properties parsed by Spring are exposed for internal
 * programmatic access via the #getMessage methods provided by implementing
 * MessageSource. The implementation is backed up by an internal
 * instance of {@link StaticMessageSource}.
 */
public class MTAppsPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer
        implements InitializingBean, MessageSource {


    /**
     * This is the name of the properties file for "common system" properties,
     * not specific to any artifact
     */
    public static final String COMMON_PROPS = "common.system";


    /**
     * The different environment spaces (the idea of them) where properties get loaded
     * up from (and possibly overridden)
     */
    public enum LocationType { GLOBAL, ENV, LOCAL }


    private final Log LOG = LogFactory.getLog(getClass());


    private String artifactId;

    private Set<String> exposeAsSystemProps;

    private StaticMessageSource runtimeProps;


    /**
     * Required because the artifact id names the second file in every tier. Assert.hasText rejects
     * null or blank ids with IllegalArgumentException.
     */
    @Required
    public void setArtifactId(String artifactId) {
        this.artifactId = artifactId;
        Assert.hasText(artifactId);
    }

    public void setExposeAsSystemProps(Set<String> exposeAsSystemProps) {
        this.exposeAsSystemProps = exposeAsSystemProps;
    }

    /**
     * Runs after all setters, so it overrides any systemPropertiesMode or ignoreResourceNotFound
     * given in the bean definition. Property files that are absent are skipped instead of failing
     * startup.
     */
    public void afterPropertiesSet() throws Exception {

        setSystemPropertiesMode(PropertyPlaceholderConfigurer.SYSTEM_PROPERTIES_MODE_OVERRIDE);
        setIgnoreResourceNotFound(true);

        List<Resource> locations = new ArrayList<Resource>();

        // add all relevant resources, in the proper order
        for (LocationType lt: LocationType.values()) {
            // Order matters because Spring merges the locations in sequence and later keys
            // overwrite earlier ones. The six files load as global common, global artifact, env
            // common, env artifact, local common, local artifact. The local artifact file
            // therefore wins.
            for (String file: new String[] { COMMON_PROPS, artifactId}) {
                locations.add(new FileSystemResource(getFullPath(lt, file)));
            }
        }

        setLocations(locations.toArray(new Resource[locations.size()]));
    }

    public static String getBasePath() {
        return getBasePath(LocationType.GLOBAL);
    }

    /**
     * The result always ends with a separator: a topdir of /opt/mt with ENV gives
     * "/opt/mt/config/env/" on Unix. If com.brarolix.topdir is unset, the path starts with the text
     * "null".
     */
    public static String getBasePath(LocationType type) {
        final String fs = File.separator;
        return System.getProperty("com.brarolix.topdir")
                + fs + "config" + fs + type.name().toLowerCase() + fs;
    }

    public static String getFullPath(LocationType type, String file) {
        return getBasePath(type) + file + ".properties";
    }

    /**
     * Always resolves under the global tier.
     */
    public static String getFullPath(String file) {
        return getBasePath() + file + ".properties";
    }

    /**
     * For convenience of other testing apparatus or tools
     * @return the expected location of the "common system" override props, common across any artifact
     */
    public static String getPathToCommonProps() {
        return getFullPath(COMMON_PROPS);
    }



    /**
     * Overridden to parse (resolve) all relevant properties and have them available
     * as a "side effect" of running this method - helpful in some cases for programmatic usage
     */
    @Override
    protected void processProperties(ConfigurableListableBeanFactory beanFactory, Properties props)
            throws BeansException {

        // Calls super first so bean-definition placeholders are resolved before the lookup copy is
        // built. If super throws, runtimeProps is left as it was.
        super.processProperties(beanFactory, props);

        // A fresh source on every run, so a second run replaces the lookup instead of merging into
        // it.
        runtimeProps = new StaticMessageSource();

        // for identifying inter-dependencies (or just a property that uses its own name!?) - we keep
        // a mutable set of visited property names,so we can stop recursively parsing ${...} pointer
        // (arrow) references when there's nowhere else to go
        Set<String> visitedPlaceholders = new HashSet<String>();

        // log and copy properties loaded so far into a lookup map
        // (for capability to be used by client code unware of container)
        for (Object keyObject: new TreeSet<Object>(props.keySet())) {

            // Keys are walked through a TreeSet, so log lines and system property writes happen in
            // sorted key order. A key that isn't a String would throw ClassCastException here.
            String key = (String) keyObject;
            String value = props.getProperty(key);   // raw value

            // this happens regardless if there's any programmatic need (deliberately goes first)
            LOG.info("Property <"+key+"> is set to <"+value+">");

            // Resolves nested ${...} references against the merged props, so the stored value is
            // the final one and not the raw text logged above.
            String recursedValue = parseStringValue(value, props, visitedPlaceholders);

            // Stored under the JVM default locale as it was at load time.
            runtimeProps.addMessage(key, Locale.getDefault(), recursedValue);

            // Only keys listed in exposeAsSystemProps are copied, and a null set exposes nothing.
            // They are written after super has run, so they don't feed back into this run's
            // resolution.
            if (exposeAsSystemProps!=null && exposeAsSystemProps.contains(key)) {
                LOG.info("Exposing property " + key + " as system property");
                System.setProperty(key, recursedValue);
            }
        }
    }

    /**
     * MessageSource implementation
     * @see MessageSource
     */
    public String getMessage(MessageSourceResolvable resolvable, Locale locale)
            throws NoSuchMessageException {

        // Throws IllegalArgumentException until processProperties has run.
        Assert.notNull(runtimeProps, "properties haven't been loaded yet");
        return runtimeProps.getMessage(resolvable, locale);
    }

    /**
     * MessageSource implementation
     * @see MessageSource
     */
    public String getMessage(String code, Object[] args, Locale locale)
            throws NoSuchMessageException {

        Assert.notNull(runtimeProps, "properties haven't been loaded yet");
        return runtimeProps.getMessage(code, args, locale);
    }

    /**
     * MessageSource implementation
     * @see MessageSource
     */
    public String getMessage(
            String code, Object[] args, String defaultMessage, Locale locale) {

        Assert.notNull(runtimeProps, "properties haven't been loaded yet");
        return runtimeProps.getMessage(code, args, defaultMessage, locale);
    }
}
