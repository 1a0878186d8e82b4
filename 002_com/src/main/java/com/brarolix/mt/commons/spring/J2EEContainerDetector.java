package com.brarolix.mt.commons.spring;

import com.brarolix.mt.commons.dao.NoOpNativeJdbcExtractor;

import javax.sql.DataSource;

import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.support.nativejdbc.C3P0NativeJdbcExtractor;
import org.springframework.jdbc.support.nativejdbc.CommonsDbcpNativeJdbcExtractor;
import org.springframework.jdbc.support.nativejdbc.JBossNativeJdbcExtractor;
import org.springframework.jdbc.support.nativejdbc.NativeJdbcExtractor;
import org.springframework.jdbc.support.nativejdbc.WebLogicNativeJdbcExtractor;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.jta.JtaTransactionManager;
import org.springframework.transaction.jta.WebLogicJtaTransactionManager;
import org.springframework.util.ClassUtils;

/**
 * Class that scans the classpath in order to detect the effective J2EE container in use 
 * (done once, at class initialization). Supports JTA transaction manager strategy
 * as well as pluggable NativeJdbcExtractor strategy (to provide access to native JDBC objects
 * from wrapped objects as returned by the J2EE container).
 */
public class J2EEContainerDetector {

  public static ContainerType CONTAINER_TYPE;

  static {
    final ClassLoader cl = J2EEContainerDetector.class.getClassLoader(); 
    if      ( ClassUtils.isPresent( "weblogic.Server", cl ) )
      CONTAINER_TYPE = ContainerType.WebLogic;
    else if ( ClassUtils.isPresent( "org.jboss.invocation.Invoker", cl ) )
      CONTAINER_TYPE = ContainerType.JBoss;
    else if ( ClassUtils.isPresent( "com.mchange.v2.c3p0.DriverManagerDataSource", cl ) )
      CONTAINER_TYPE = ContainerType.C3P0;
    else if ( ClassUtils.isPresent( "org.apache.tomcat.dbcp.dbcp.DataSourceConnectionFactory", cl ) )
      CONTAINER_TYPE = ContainerType.Tomcat;
    else if ( ClassUtils.isPresent( "org.apache.commons.dbcp.DataSourceConnectionFactory", cl ) )
      CONTAINER_TYPE = ContainerType.CommonsDBCP;
    else 
      CONTAINER_TYPE = ContainerType.Other;

    LogFactory.getLog( J2EEContainerDetector.class ).info( 
     "Detected " + ( CONTAINER_TYPE != null ? CONTAINER_TYPE + " container" : "no J2EE container" ) );
  }

  public static enum ContainerType { JBoss, WebLogic, Tomcat, C3P0, CommonsDBCP, Other }

  public static PlatformTransactionManager newJtaTransactionManager()
  {
  	return CONTAINER_TYPE == ContainerType.WebLogic ? new WebLogicJtaTransactionManager() : new JtaTransactionManager();
  }

  /**
   * @param dataSource data source for the non-JTA case (containers other than JBoss and WebLogic); 
   *        ignored for JTA transaction managers
   * @return a JTA transaction manager for JBoss and WebLogic, a DataSourceTransactionManager otherwise
   */
  public static PlatformTransactionManager newTransactionManager( DataSource dataSource )
  {
  	switch ( CONTAINER_TYPE ) {
			case JBoss:
      			return new JtaTransactionManager();
  		    case WebLogic:
      			return new WebLogicJtaTransactionManager();
  		    default:
  		    	return new DataSourceTransactionManager(dataSource);
  	}
  }
  
  public static NativeJdbcExtractor newNativeJdbcExtractor() {
    switch ( CONTAINER_TYPE ) {
      	case JBoss:
            return new JBossNativeJdbcExtractor();
        case WebLogic:
            return new WebLogicNativeJdbcExtractor();
        case Tomcat:
        case CommonsDBCP:
            return new CommonsDbcpNativeJdbcExtractor();
        case C3P0:
        	return new C3P0NativeJdbcExtractor();
        default:
        	return new NoOpNativeJdbcExtractor();
    }
  }
}
