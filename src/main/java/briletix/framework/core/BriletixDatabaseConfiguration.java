package briletix.framework.core;

import java.util.Optional;

/**
 * Configuração do banco de dados da aplicação
 */
public class BriletixDatabaseConfiguration {

  /**
   * Nome JNDI do datasource da aplicação
   */
  public static Optional<String> getBriletixDataSourceName() {
    // Always present, so callers may call get() without a check.
    return Optional.of("java:comp/env/jdbc/briletix");
  }

}
