package briletix.framework.core;

import org.springframework.core.env.ConfigurableEnvironment;

/**
 * Configuração geral do briletix
 */
public class BriletixConfiguration {

  private static boolean database;

  /**
   * Verifica se a aplicação tem banco de dados (briletix.data.enabled) e guarda a resposta
   */
  public static boolean hasDatabase(ConfigurableEnvironment environment) {
    // A missing property counts as false, and every call overwrites the answer that hasDatabase()
    // later returns.
    database = environment.getProperty("briletix.data.enabled", Boolean.class, false);
    return database;
  }

  /**
   * A resposta guardada pela última verificação
   */
  public static boolean hasDatabase() {
    return database;
  }

}
