package dev.melvanor.acceso;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "dev.melvanor.acceso";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "web";
  public static final int VERSION_CODE = 65;
  public static final String VERSION_NAME = "1.38.0";
  public static final boolean AVISO_LLEGADA = true;
  public static final String MAPA_ESTILO = "https://panel.turnos.example/mapa/estilo-oscuro.json";
  public static final boolean ACTUALIZA_SOLA = true;
  public static final String AGENDA_API = "https://api.turnos.example/v1";
  public static final String INGRESO_BASE = "https://ingreso.turnos.example";
}
