/*
 * Detects which kind of database a DataSource points to by reading the product name from its
 * connection metadata and mapping it to Spring Boot's DatabaseDriver enum. A failed connection or
 * metadata read is logged and reported as UNKNOWN instead of being thrown.
 */
package briletix.framework.core;

import java.sql.DatabaseMetaData;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.jdbc.DatabaseDriver;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.MetaDataAccessException;

/**
 * Utilitários de banco de dados
 */
public class DatabaseSupport {

  private static final Log logger = LogFactory.getLog(DatabaseSupport.class);

  /**
   * Tipo do banco a partir do nome do produto nos metadados da conexão
   */
  public static DatabaseDriver getDatabaseDriver(DataSource dataSource) {
    try {
      String productName = JdbcUtils.extractDatabaseMetaData(dataSource, DatabaseMetaData::getDatabaseProductName);
      // commonDatabaseName first normalizes variant product names, e.g. DB2/LINUXX8664 becomes
      // DB2, so that fromProductName can match it.
      return DatabaseDriver.fromProductName(JdbcUtils.commonDatabaseName(productName));
    } catch (MetaDataAccessException e) {
      logger.error("Error detecting database driver", e);
      return DatabaseDriver.UNKNOWN;
    }
  }

}
