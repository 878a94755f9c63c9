package com.coremedia.xml;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Factory for {@link com.coremedia.xml.JaxpFactory}-
 */
public abstract class JaxpFactoryFactory {
  /**
   * logger for logging
   */
  final static Log log = LogFactory.getLog(JaxpFactoryFactory.class);

  /**
   * System property which contains the fully qualified class name of the JaxpFactory
   * implementation. This is just beneficial if the corporate JaxpFactory wants to
   * override some feature already implemented in the default JaxpFactory.
   * In this case, the corporate JaxpFactory can just overwrite some methods and need
   * not to implement all JaxpFactory interface methods with plain delegates to the
   * default.
   */
  public static final String SYSTEM_PROPERTY_JAXPFACTORY = "com.coremedia.xml.jaxpfactory";

  /**
   * Internal constructor.
   */
  private JaxpFactoryFactory() {
  }

  /**
   * Create a JaxpFactory instance. Just use a factory instance to get access
   * to factory classes/singletons.
   *
   * @return a JaxpFactory.
   */
  public static JaxpFactory createJaxpFactory() {
    // check for customized jaxp factory
    String jfClassName = System.getProperty(SYSTEM_PROPERTY_JAXPFACTORY);
    JaxpFactory jaxpFactory = null;
    // An unset or empty property selects DefaultJaxpFactory. This property is separate from the
    // one read by Jaxp5FactoryFactory.
    if (jfClassName != null && jfClassName.length() > 0) {
      try {
        // The class needs a public no-argument constructor and must implement JaxpFactory. Any
        // Exception, including a ClassCastException, is logged, and the default is used.
        jaxpFactory = (JaxpFactory) Class.forName(jfClassName).newInstance();
        log.info("Use JaxpFactory " + jaxpFactory.getClass().getName());
      } catch (Exception e) {
        log.error("Could not instantiate custom JaxpFactory " + jfClassName + ". Proceeding with default.", e);
      }
    }
    if (jaxpFactory == null)
      jaxpFactory = new DefaultJaxpFactory();
    return jaxpFactory;
  }
}
