package briletix.framework.core;

import lombok.Getter;
import lombok.SneakyThrows;

import org.quartz.simpl.SimpleInstanceIdGenerator;

/**
 * Configurações da instância da aplicação em execução
 */
@Getter
public class BriletixSettingsService {

  /**
   * Id único desta instância, fixo durante sua vida: nome do host mais o instante de início
   */
  private final String intanceId;

  /**
   * Rethrows the generator's checked exception without declaring it on the constructor.
   */
  @SneakyThrows
  public BriletixSettingsService() {
    intanceId = new SimpleInstanceIdGenerator().generateInstanceId();
  }

}
