package com.brarolix.mt.commons.spring;

import java.util.Properties;

import org.apache.commons.logging.LogFactory;

/**
 * A little "hack" to add (or update) some overrides to <code>java.lang.System.getProperties</code>
 * at the time its <code>systemProperties</code> property gets wired by Spring.</p>
 *
 * Inside Spring XML, the bean definition could be something like...<pre>
 *   &lt;bean id="systemPropertiesHelper"
 *             class="com.brarolix.mt.commons.spring.SystemPropertiesHelper">
 *     &lt;property name="systemProperties"&gt;
 *        &lt;props&gt;
 *           &lt;prop key="rest.serviceBase"&gt;http://localhost:8080/&lt;/prop&gt;
 *        &lt;/props&gt;
 *     &lt;/property&gt;
 *   &lt;/bean&gt;
 * </pre>
 *
 * The class is &quot;instantiable&quot; for other configuration scenarios, ie. could also
 * conceivably be used at the <em>beginning</em> of a <code>main</code> method so all
 * subsequent <code>System.getProperties</code> access will give results informed
 * by this bean.
 */
public class SystemPropertiesHelper {

    /**
     * Spring calls this when the property is wired, so overrides apply at that point of context
     * startup. Existing keys are overwritten, and null input changes nothing.
     */
    public void setSystemProperties(Properties props) {
        if (props==null) return;
        LogFactory.getLog(getClass()).info("Adding to System properties: " + props);
        // The change is JVM-wide and stays in place after the context closes.
        System.getProperties().putAll(props);
    }
}
