/*
 * Interactive console tool that loads certificates from a PKCS12 keystore, loose .cer/.crt files,
 * a .pfx truststore, the Windows stores or a RACF key ring, prints their properties, and can write
 * their subject DNs to a text file or, on z/OS, to an MVS dataset. main picks a menu by operating
 * system, then loops through processOption, whose handlers return a one-character code: '1'
 * repeats the same option, '2' goes back to the main menu and 'e' exits. The static fields console
 * and os are shared by every method, and os must be lowercased by main before any handler runs.
 * Any input that is exactly one 'e' or 'E' ends the JVM through checkExitKey.
 */
package com.calteto.mmdd.editran.util;

import com.ibm.jzos.ZFile;

import java.io.BufferedWriter;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ObtenDN {
  private static final Logger LOGGER = LogManager.getLogger();
  
  /**
   * Used to split typed paths into directory and file name, so a path written with the other
   * platform's separator is treated as a bare name.
   */
  final static String SYSTEM_SEPARATOR = System.getProperty("file.separator");
  /**
   * Fixed base names for the output .txt file when certificates come from a Windows store rather
   * than a file.
   */
  final static String WINDOWS_USER = "EnviaDNPropiosWindows";
  final static String WINDOWS_ROOT = "EnviaDNConfianzaWindows";
  final static String RACF = "RACF";
  /**
   * Null when the JVM has no interactive terminal; main checks this before any method touches it.
   */
  static Console console = System.console();
  /**
   * Set in main and lowercased there; processOption and printCertificates test it with lowercase
   * substrings.
   */
  static String os;

  public static void main(String[] args) {
    os = System.getProperty("os.name");
    if (console == null) {
      System.out.println("No hay consola disponible para esta aplicacion.");
    } else {
      console.printf("Visualiza certificados y exporta sus DN a fichero.\n");
      console.printf("Sistema operativo: %s \n", os);
      char repeat;
      char answer;
      // Lowercased only after being printed, so the later contains checks for "windows", "z/os"
      // and "win" match regardless of the case reported by the JVM.
      os = os.toLowerCase();
      try {
        do {
          if (os.contains("windows")) 
            answer = showWindowsOptions();
          else if (os.contains("z/os"))
            answer = showZosOptions();
          else
            answer = showUnixOptions();
          if (answer == 'e')
            System.exit(0);
          // The menus only return these digits or 'e', so this guard matters only if a menu is
          // changed to accept other characters.
          if (answer == '1' || answer == '2' || answer == '3' || answer == '4') {
            // Handlers return '1' to repeat the same option, for example to read another keystore,
            // without showing the main menu again.
            do {
              repeat = processOption(answer);
              if (repeat == 'e')
                System.exit(0);
            } while (repeat == '1');
            // '2' returns to the main menu; any other code leaves the outer loop and main returns.
            if (repeat != '2')
              break;
          }
        } while (true);
      } catch (KeyStoreException e) {
        console.printf("Error leyendo el keystore. Causa: " + e.getMessage());
        LOGGER.error("Error leyendo el keystore. Causa: " + e.getMessage());
      } catch (CertificateException e) {
        console.printf("Hay algun problema con el certificado. Causa: " + e.getMessage());
        LOGGER.error("Hay algun problema con el certificado. Causa: " + e.getMessage());
      } catch (IOException e) {
        console.printf("Error al leer el fichero de certificados. Causa: " + e.getMessage());
        LOGGER.error("Error al leer el fichero de certificados. Causa: " + e.getMessage());
      } catch (NoSuchAlgorithmException e) {
        console.printf("El algoritmo criptografico PKCS12 no se encuentra disponible. Traza: " + e.getMessage());
        LOGGER.error("El algoritmo criptografico PKCS12 no se encuentra disponible. Traza: " + e.getMessage());
      }
    }
  }

  /**
   * Keeps prompting until the first letter of the answer is a valid option; primeraLetra turns an
   * empty line into a space, which simply re-prompts.
   */
  private static char showWindowsOptions() throws KeyStoreException,
      NoSuchAlgorithmException, CertificateException, IOException {
    char answer;
    do {
      answer = primeraLetra(console.readLine("\nElija de donde desea extraer la informacion:\n" 
          + "1) Certificados con clave privada (.p12 o .pfx)\n2) Certificados de clave publica (.cer, .crt o .pfx)\n"
          + "3) Almacen de certificados propios de Windows\n4) Almacen de certificados de confianza de Windows\n" 
          + "Puede introducir 'E' en cualquier entrada de texto para salir.\n"
          + "Opcion: ").trim().toLowerCase());
    } while (answer != '1' && answer != '2' && answer != '3' && answer != '4' && answer != 'e');
    return answer;
  }

  /**
   * Non-Windows, non-z/OS systems get only the two file-based options.
   */
  private static char showUnixOptions() throws KeyStoreException,
      NoSuchAlgorithmException, CertificateException, IOException {
    char answer;
    do {
      answer = primeraLetra(console.readLine("\nElija de donde desea extraer la informacion:\n" 
          + "1) Certificados con clave privada (.p12 o .pfx)\n2) Certificados de clave publica (.cer, .crt o .pfx)\n" 
          + "Puede introducir 'E' en cualquier entrada de texto para salir.\n"
          + "Opcion: ").trim().toLowerCase());
    } while (answer != '1' && answer != '2' && answer != 'e');
    return answer;
  }
  
  /**
   * z/OS adds option '3', which processOption routes to the RACF key ring reader.
   */
  private static char showZosOptions() throws KeyStoreException,
  NoSuchAlgorithmException, CertificateException, IOException {
    char answer;
    do {
      answer = primeraLetra(console.readLine("\nElija de donde desea extraer la informacion:\n" 
          + "1) Certificados con clave privada (.p12 o .pfx)\n2) Certificados de clave publica (.cer, .crt o .pfx)\n" 
          + "3) Certificados de RACF\n" + "Puede introducir 'E' en cualquier entrada de texto para salir.\n"
          + "Opcion: ").trim().toLowerCase());
    } while (answer != '1' && answer != '2' && answer != '3' && answer != 'e');
    return answer;
  }

  private static char processOption(char answer) throws KeyStoreException,
      NoSuchAlgorithmException, CertificateException, IOException
  {
    switch (answer)
    {
      case '1':
        return getPrivateCertificates();
      case '2':
        return getPublicCertificates();
      case '3':
        // Option '3' comes from the Windows menu or the z/OS menu, so the operating system decides
        // whether it reads the Windows personal store or RACF.
        if (os.contains("win"))
          return getWindowsUserCertificates();
        else
          return getRacfCertificates();
      case '4':
        // Option '4' is only offered by the Windows menu.
        return getWindowsRootCertificates();
      default:
        return 'e';
    }
  }

  private static char getPrivateCertificates() throws IOException,
      KeyStoreException, NoSuchAlgorithmException, CertificateException {
    String keyStoreFileName;
    String keyStorePath = console.readLine("Introduzca la ruta al keystore: ").trim();
    checkExitKey(keyStorePath);
    // With "/" as separator, "/home/u/ks.p12" gives "/ks", keeping the leading separator, and so
    // does "./ks", whose only dot is in a folder. "ks.p12" gives "ks", and "ks" stays "ks".
    if (keyStorePath.contains(SYSTEM_SEPARATOR) && keyStorePath.contains("."))
      keyStoreFileName = nombreTrasSeparador(keyStorePath);
    else
      keyStoreFileName = keyStorePath.substring(0, keyStorePath.contains(".") ? keyStorePath.lastIndexOf('.') : keyStorePath.length());
    // The password is read without echo and also goes through checkExitKey, so a one-character
    // password "e" ends the program.
    char[] keyStorePassword = console.readPassword("Introduzca la contrasena del keystore: ");
    checkExitKey(new String(keyStorePassword));
    KeyStore ks;
    
    // A load failure is logged and answered with the post-operation menu, so the user can retry
    // instead of the program ending.
    try {
      ks = CertAnalyzer.getKeyStore(keyStorePath, keyStorePassword, os);
    } catch (Exception e) {
      LOGGER.error("Error al tratar de obtener el keystore. Causa: " + e.getMessage());
      console.printf("\nError al tratar de obtener el keystore. ");
      return afterOperationMenu();
    }
    
    // Keystores with private keys are shown one alias at a time, and the file base name is later
    // combined with that alias.
    return askAlias(ks, keyStoreFileName);
  }

  private static char getPublicCertificates() throws KeyStoreException,
      NoSuchAlgorithmException, CertificateException, IOException {
    String fileName;
    String filePath = console.readLine("Introduzca la ruta al certificado o directorio con certificados (.cer, .crt) o truststore (.pfx): ");
    checkExitKey(filePath);
    // A .pfx path is read as a password-protected store; any other path is a single certificate
    // file or a directory of them.
    if (filePath.contains(".pfx")) {
      if (filePath.contains(SYSTEM_SEPARATOR) && filePath.contains("."))
        fileName = filePath.substring(filePath.lastIndexOf(SYSTEM_SEPARATOR), filePath.lastIndexOf('.'));
      else
        fileName = filePath.substring(0, filePath.contains(".") ? filePath.lastIndexOf('.') : filePath.length());
      char[] trustStorePassword = console.readPassword("Introduzca la contrasena del truststore: ");
      checkExitKey(new String(trustStorePassword));
      KeyStore ks;
      try {
        ks = CertAnalyzer.getKeyStore(filePath, trustStorePassword, os);
      } catch (Exception e) {
        LOGGER.error("Error al tratar de obtener el truststore. Causa: " + e.getMessage());
        console.printf("\nError al tratar de obtener el truststore. ");
        return afterOperationMenu();
      }
      // fullPrint is false, so only the subject DN of each truststore entry is printed.
      return printCertificates(ks, CertAnalyzer.getCertificatesProperties(ks), fileName, false);
    }
    
    File file = new File(filePath);
    List<File> files;
    if (file.isDirectory())
      files = Arrays.asList(file.listFiles());
    else
      files = Arrays.asList(new File[] {file});
    
    // An empty in-memory keystore of the default type; load(null, null) is needed to initialise it
    // before entries can be added.
    KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
    ks.load(null, null);
    for (File path : files) {
      try {
        // Only names containing ".cer" or ".crt" are added, and the alias drops the last four
        // characters, so "srv.crt" becomes alias "srv".
        if (path.getName().contains(".cer") || path.getName().contains(".crt"))
          ks.setCertificateEntry(path.getName().substring(0, path.getName().length() - 4), getCertificate(path));
      } catch (Exception e) {
        LOGGER.error("Error al tratar de obtener el certificado {}. Causa: {}", path, e.getMessage());
        console.printf("\nError al tratar de obtener el certificado. ");
        return afterOperationMenu();
      }
    }
    
    // The output base name is the directory name, or the file name without its last four
    // characters, so "ca.crt" gives "ca".
    return printCertificates(ks, CertAnalyzer.getCertificatesProperties(ks), 
        file.isDirectory() ? file.getName() : file.getName().substring(0, file.getName().length() - 4));
  }

  /**
   * Parses the first X.509 certificate found in the file through the platform CertificateFactory.
   */
  private static Certificate getCertificate(File file) throws CertificateException, FileNotFoundException {
    CertificateFactory factory = CertificateFactory.getInstance("X.509");
    InputStream stream = new FileInputStream(file);
    return factory.generateCertificate(stream);
  }

  private static char getWindowsUserCertificates() throws KeyStoreException, NoSuchAlgorithmException,
      CertificateException, IOException {
    String keyStoreFileName = WINDOWS_USER;
    // The Windows stores need no path or password, and their DNs are saved under the fixed names
    // declared above.
    KeyStore ks = CertAnalyzer.getKeyStoreWindows();
    return printCertificates(ks, CertAnalyzer.getCertificatesProperties(ks), keyStoreFileName);
  }

  private static char getWindowsRootCertificates() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
    String keyStoreFileName = WINDOWS_ROOT;
    KeyStore ks = CertAnalyzer.getKeyStoreWindowsRoot();
    return printCertificates(ks, CertAnalyzer.getCertificatesProperties(ks), keyStoreFileName);
  }

  private static char getRacfCertificates() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
    String userName = console.readLine("Introduzca el usuario del RACF: ").trim();
    checkExitKey(userName);
    String ksfname = console.readLine( "Introduzca el nombre del anillo del RACF: ").trim();
    checkExitKey(ksfname);
    KeyStore ks;
    try {
      // A RACF key ring is opened by user and ring name with a null password.
      ks = CertAnalyzer.getRacfKeyStore(userName, ksfname, null);
    } catch (Exception e) {
      LOGGER.error("Error al tratar de obtener el keystore. Causa: " + e.getMessage());
      console.printf("\nError al tratar de obtener el keystore. ");
      return afterOperationMenu();
    }
    // A null keystore is reported the same way as a thrown exception.
    if(ks == null){
      console.printf("\nError al tratar de obtener el keystore. ");
      return afterOperationMenu();
    }

    return askAlias(ks, RACF);
  }

  /**
   * Prompts until the alias is found in the keystore. After a miss, the alias menu's '3' (its
   * option 1, new alias) loops back to the prompt, while '1', '2' or 'e' are returned to the
   * caller unchanged.
   */
  private static char askAlias(KeyStore ks, String keyStoreFileName) throws KeyStoreException {
    String certAlias;
    CertificateProperties certProps;
    do {
      certAlias = console.readLine("Introduzca el alias del certificado: ");
      checkExitKey(certAlias);
      certProps = CertAnalyzer.getCertificateFromAlias(ks, certAlias);
      if(certProps == null){
        console.printf("\nEl alias indicado no se encuentra en el keystore. ");
        char answer = afterOperationWithAliasMenu();
        if(answer != '3')
          return answer;
      }
    } while (certProps == null);

    List<CertificateProperties> cfProps = new ArrayList<CertificateProperties>();
    cfProps.add(certProps);

    // Passing the alias makes the output file name include it and makes printCertificates offer
    // the alias menu afterwards.
    return printCertificates(ks, cfProps, keyStoreFileName, certAlias);
  }

  /**
   * The shorter overloads fill in alias null and fullPrint true where not given.
   */
  private static char printCertificates(KeyStore ks, List<CertificateProperties> cfProps, String keyStoreFileName)
      throws KeyStoreException
  {
    return printCertificates(ks, cfProps, keyStoreFileName, null, true);
  }

  private static char printCertificates(KeyStore ks, List<CertificateProperties> cfProps, String keyStoreFileName, String alias)
      throws KeyStoreException
  {
    return printCertificates(ks, cfProps, keyStoreFileName, alias, true);
  }

  private static char printCertificates(KeyStore ks, List<CertificateProperties> cfProps, String keyStoreFileName, boolean fullPrint)
      throws KeyStoreException
  {
    return printCertificates(ks, cfProps, keyStoreFileName, null, fullPrint);
  }

  /**
   * The destination prompt repeats until the answer is empty, is an MVS dataset on z/OS, or names
   * an existing directory. A path whose last segment has a dot is a file in its parent directory.
   * A bare name other than "." is taken as a file name in the working directory.
   */
  private static char printCertificates(KeyStore ks, List<CertificateProperties> cfProps, String keyStoreFileName, String alias, boolean fullPrint)
      throws KeyStoreException {
    File directory = null;
    String path = "";
    boolean withFileName = false;
    boolean zosFile = false;
    do {
      path = console.readLine("\nA continuacion se mostrara el certificado o certificados.\n" 
          + "Si desea guardarlos en un fichero, escriba la ruta del directorio.\n" 
          + "Opcionalmente, puede especificar tambien el nombre del fichero.\n"
          + "En sistemas z/OS, puede poner un fichero MVS (//'DSNAME')\n"
          + "En caso contrario, pulse Enter sin escribir nada.\n"
          + "Destino (es necesario que exista el directorio/fichero MVS): ");
      checkExitKey(path); 
      // On z/OS a dataset name is tested first, so it is never split on the path separator.
      if (os.contains("z/os") && ManejoFicheros.isFicheroZos(path, Request.LENGUAJE.EBCDIC))
        zosFile = true;
      else if (path.contains(SYSTEM_SEPARATOR)) {
        // lastPart begins with the separator. "/tmp/out.txt" gives directory "/tmp" and an
        // explicit file name; "/tmp/out" is taken as the directory itself.
        String lastPart = path.substring(path.lastIndexOf(SYSTEM_SEPARATOR));
        if (lastPart.contains(".")) {
          String directoryPath = path.substring(0, path.lastIndexOf(SYSTEM_SEPARATOR));
          directory = new File(directoryPath);
          withFileName = true;
        } else {
          directory = new File(path);
          withFileName = false;
        }
      } else {
        // A bare name resolves to the parent of its absolute path, which is the working directory.
        directory = new File(path).getAbsoluteFile().getParentFile();
        if (path.equals(".")) // escribio "."
          withFileName = false;
        else
          withFileName = true; // escribio solo el nombre del fichero
      }
    } while (!zosFile && !path.equals("") && directory != null && !directory.exists());

    for (int i = 0; i < cfProps.size(); i++) {
      // Certificates are numbered from 1, and the selection prompt below reads those same numbers.
      console.printf("\nCertificado " + (i+1) + "/" + cfProps.size());
      console.printf("\n   * DN Propietario: " + cfProps.get(i).getSubjectDN());
      if (fullPrint) {
        console.printf("\n   * DN Emisor: " + cfProps.get(i).getIssuerDN());
        console.printf("\n   * Numero de serie: " + cfProps.get(i).getSerialNumber());
        console.printf("\n   * Valido desde: " + cfProps.get(i).getStartDate());
        console.printf("\n   * Valido hasta: " + cfProps.get(i).getExpDate());
        console.printf("\n   * Errores:");
        for (String error : cfProps.get(i).getError()) {
          console.printf("  " + error);
        }
      }
      console.printf("\n*************** \n");
    }

    // Saving happens only when a destination was given; the listing above is printed either way.
    if (path != null && !path.equals("")) {
      String[] certsToSave;
      List<String> sDNsToSave = new ArrayList<String>();

      if (cfProps.size() > 1) {
        char getAllCerts = primeraLetra(console.readLine("Desea guardar todos los certificados(S/N)?: ").trim().toLowerCase());
        checkExitKey(getAllCerts);
        // Only 'n' leads to selecting by number; any other answer, empty included, saves every DN.
        if (getAllCerts == 'n') {
          certsToSave = console.readLine("\nIntroduzca el numero de los certificados que quiere guardar separados por espacios: ").trim().split("\\s+");
          // Only the first number typed is checked for the exit key.
          checkExitKey(certsToSave[0]);

          // A blank line splits into a single empty token, which means nothing was chosen.
          if (certsToSave.length == 1 && certsToSave[0].equals(""))
            console.printf("\nNo se ha seleccionado ningún certificado.");
          else {
            int i = 0;
            for (String index : certsToSave) {
              try {
                i = Integer.parseInt(index);
              } catch (NumberFormatException e) {
                console.printf("No existe un certificado con numero " + index + " en la lista mostrada anteriormente. Ignorando\n");
                continue;
              }
              // With three certificates, "2 x 0 5" saves #2 and ignores the rest: "x" fails to
              // parse, 5 fails the range test and 0 passes it but get(-1) throws and is caught. A
              // repeated number saves that DN twice.
              if (i < 0 || i > cfProps.size()) {
                console.printf("No existe un certificado con numero " + i + " en la lista mostrada anteriormente. Ignorando\n");
                LOGGER.error("No existe un certificado con numero " + i + " en la lista mostrada anteriormente.");
              } else 
                try {
                  sDNsToSave.add(cfProps.get(i - 1).getSubjectDN());
                } catch (IndexOutOfBoundsException e) {
                  console.printf("No existe un certificado con numero " + i + " en la lista mostrada anteriormente. Ignorando\n");
                  LOGGER.error("No existe un certificado con numero " + i + " en la lista mostrada anteriormente.");
                }
            }
          }
        } else
          for (CertificateProperties cp : cfProps)
            sDNsToSave.add(cp.getSubjectDN());
      } else if (!cfProps.isEmpty())
        sDNsToSave.add(cfProps.get(0).getSubjectDN());

      if (!sDNsToSave.isEmpty()) {
        if (zosFile) {
          try {
            // Appends one record per DN to the dataset. A DN whose default-charset bytes exceed
            // the record length is skipped, with a notice.
            ZFile file = new ZFile(path, "ab,type=record,noseek");
            for (String dn : sDNsToSave) {
              // The DN's bytes in the default charset are compared with the dataset's logical
              // record length, and the same bytes are written.
              if (dn.getBytes().length <= file.getLrecl())
                file.write(dn.getBytes());
              else
                console.printf("\nEl DN no cabe en un registro del fichero y no se escribe: %s", dn);
            } 
            file.close();
            console.printf("\nCertificados guardados en %s\n\n", path);
          } catch (Exception e) {
            console.printf("Error al escribir los DNs en el fichero. Causa: " + e.getMessage());
            LOGGER.error("Error al escribir los DNs en el fichero. Causa: " + e.getMessage());
          }
        } else {
          File file;
          // Without a typed file name, the name comes from the keystore and alias: path "/tmp",
          // base "RACF" and alias "srv" give "/tmp/RACF_srv.txt".
          if (withFileName)
            file = new File(path);
          else if (alias != null)
            file = new File(path + SYSTEM_SEPARATOR + keyStoreFileName + "_" + alias + ".txt");
          else
            file = new File(path + SYSTEM_SEPARATOR + keyStoreFileName + ".txt");
          FileWriter fw;
          BufferedWriter bw;
          try {
            // FileWriter replaces any existing file, unlike the dataset branch, which appends
            // records.
            fw = new FileWriter(file);
            bw = new BufferedWriter(fw);
            for (String dn : sDNsToSave) {
              bw.write(dn);
              bw.newLine();
            }
            // Closing the BufferedWriter flushes the DNs; until then they may only be in its
            // buffer.
            bw.close();
            fw.close();
            console.printf("\nCertificados guardados en %s\n\n", file.getAbsolutePath());
          } catch (IOException e) {
            console.printf("Error al escribir los DNs en el fichero. Causa: " + e.getMessage());
            LOGGER.error("Error al escribir los DNs en el fichero. Causa: " + e.getMessage());
          }
        }
      } else
        console.printf("No hay ningún elemento para guardar en fichero.\n");
    }

    char answer;
    // After an alias-based listing, the menu's '3' asks for another alias in the same keystore by
    // calling askAlias again, and that call's result becomes this method's result.
    if (alias != null)
      answer = afterOperationWithAliasMenu();
    else
      answer = afterOperationMenu();

    if (answer == '3')
      return askAlias(ks, keyStoreFileName);

    return answer;
  }

  /**
   * Returns '1', '2' or 'e', which main's loop reads as repeat, back to the main menu, or exit.
   */
  private static char afterOperationMenu() {
    char answer;
    do {
      answer = primeraLetra(console.readLine("\nQue desea hacer a continuacion?\n" 
          + "1) Repetir la operacion\n2) Realizar otra operacion\n"
          + "Opcion: ").trim().toLowerCase());
    } while (answer != '1' && answer != '2' && answer != 'e');

    return answer;
  }

  /**
   * Its numbering is shown to the user, but the result is remapped so that main's loop and
   * askAlias can read it with the same codes as afterOperationMenu.
   */
  private static char afterOperationWithAliasMenu() {
    char answer;
    do {
      answer = primeraLetra(console.readLine("\nQue desea hacer a continuacion?\n" 
          + "1) Repetir la operacion con un alias diferente\n"
          + "2) Repetir la operacion con datos distintos\n"
          + "3) Realizar otra operacion\n"
          + "Opcion: ").trim().toLowerCase());
    } while (answer != '1' && answer != '2' && answer != '3' && answer != 'e');

    // Traduce la opcion del menu al codigo comun: '3' nuevo alias, '1' repetir, '2' otra operacion
    if (answer == '1')
      answer = '3';
    else if (answer == '2')
      answer = '1';
    else if (answer == '3')
      answer = '2';

    return answer;
  }

  /**
   * Primera letra de la respuesta, o un espacio si esta vacia, para que una linea vacia no corte el
   * programa. EnvioDN lee sus respuestas con ella tambien.
   */
  static char primeraLetra(String respuesta) {
    return respuesta.isEmpty() ? ' ' : respuesta.charAt(0);
  }

  /**
   * El nombre desde el ultimo separador y sin la extension, si el ultimo punto esta despues de el.
   * EnvioDN nombra sus ficheros con ella tambien.
   */
  static String nombreTrasSeparador(String ruta) {
    // Needs the separator to be present, as lastIndexOf returns -1 otherwise;
    // getPrivateCertificates checks for it before calling.
    int separador = ruta.lastIndexOf(SYSTEM_SEPARATOR);
    int punto = ruta.lastIndexOf('.');
    // For "/a/b.c/x" the last dot comes before the last separator, so the result is "/x", with the
    // leading separator kept.
    return ruta.substring(separador, punto > separador ? punto : ruta.length());
  }

  /**
   * Only an input of exactly one character exits, so "exit" or " e" do not end the program.
   */
  private static void checkExitKey(String commandLine) {
    if (commandLine.length() == 1 && commandLine.equalsIgnoreCase("e"))
      System.exit(0);
  }

  /**
   * Lets single-letter answers from primeraLetra be checked the same way as full lines.
   */
  private static void checkExitKey(char commandLine) {
    checkExitKey(new StringBuilder().append(commandLine).toString());
  }
}
