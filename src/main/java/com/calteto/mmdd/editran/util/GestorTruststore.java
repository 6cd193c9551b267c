package com.calteto.mmdd.editran.util;

import java.io.Console;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Esta clase permite definir operaciones de mantenimiento en truststores.
 */
public class GestorTruststore
{
    /**
     * Relative path, resolved against the working directory. It does not start with "//", so it is
     * opened as a local file even though it is read as EBCDIC.
     */
    private static final String CONF_XADES = "conf/xades.properties";
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Captured once when the class loads. It is null when there is no interactive console, and
     * main checks this before any prompt uses it.
     */
    private static final Console console = System.console();
    /**
     * trustPath and trustPass describe the store being managed. storeTrustStore always saves to
     * this path with this password, so both must match the KeyStore passed around.
     */
    private static String trustPath;
    private static String trustPass;
    
    /**
     * Metodo principal que permite ejecutar la utilidad.
     *
     * @param args no se empleará ningún argumento para este comando
     */
    public static void main(String[] args)
    {
        // Si no hay entorno con consola no se puede continuar
        if (console == null) {
            // Every prompt below uses console, so the program exits before the first one.
            LOGGER.error("No hay consola disponible");
            System.exit(1);
        }
        // Obtenemos el truststore que se desea gestionar
        KeyStore trustStore = selectTrustOption();
        // exitOnError ends the JVM, so the menu loop never runs with a null store.
        if (trustStore == null) {
            LOGGER.error("Error al obtener el truststore");
            exitOnError();
        }
        // Controlamos en cada vuelta cual es la operacion que se desea realizar
        char opcion;
        // selectOption only returns '1' to '4' or 'e', and it lowercases the answer, so typing "E"
        // also ends the loop.
        do {
            opcion = selectOption();
            if (opcion == '1') {
                displayTrustStore(trustStore);
            } else if (opcion == '2') {
                addCertificate(trustStore);
            } else if (opcion == '3') {
                deleteCertificate(trustStore);
            } else if (opcion == '4') {
                changePassword(trustStore);
            }
        } while (opcion != 'e');
    }
    
    /**
     * Selector para ver que truststore se quiere modificar/gestionar.
     *
     * @return el truststore que se ha encontrado, o <code>null</code> si ha ocurrido algun error
     */
    private static KeyStore selectTrustOption()
    {
        String path = console.readLine("Escriba la ruta del truststore a gestionar.\n"
                + "No escriba nada para gestionar el trustore indicado en xades.properties.\n"
                + "Escriba 'E' para salir.\n"
                + "Opcion: ");
        // "E" or "e" exits with status 0 before any store is opened. The comparison is exact, so "
        // e" is taken as a path.
        if (path.equalsIgnoreCase("E")) {
            System.exit(0);
        }
        // An empty answer opens the configured store. Its password comes from the configuration
        // and is not asked for.
        if (path.isEmpty()) {
            return getDefaultTrustStore();
        } else {
            return getTrustStore(path);
        }
    }
    
    /**
     * Obtenemos el truststore definido en el fichero de configuracion de nuestra aplicacion (xades.properties).
     *
     * @return el truststore encontrado
     */
    private static KeyStore getDefaultTrustStore()
    {
        KeyStore trustStore = null;
        try {
            // Obtenemos la informacion de configuracion ...
            Properties properties = new Properties();
            InputStream in = ManejoFicheros.getInputStream(CONF_XADES, Request.LENGUAJE.EBCDIC);
            properties.load(in);
            in.close();
            trustPath = properties.getProperty("pathTrustStore");
            // passTrustStore holds the encrypted password as hex text. It is hex-decoded and
            // decrypted, and the bytes become a String in the platform default charset.
            trustPass = new String(Rijndael.decrypt(Hex.decodeHex(properties.getProperty("passTrustStore").toCharArray())));
            // ... y abrimos el truststore
            trustStore = CertAnalyzer.getTrustStore(trustPath, trustPass.toCharArray());
        } catch (FileNotFoundException e) {
            LOGGER.error("No se encuentra el fichero de configuracion de XAdES o el truststore");
        } catch (IOException e) {
            LOGGER.error("Error durante la apertura de alguno de los ficheros: " + e.getMessage());
        } catch (Exception e) {
            // Every other failure ends here with a null store. This includes a missing
            // passTrustStore property, which fails on toCharArray.
            LOGGER.error("Error durante la desencriptacion de la contrasena del truststore");
        }
        return trustStore;
    }
    
    /**
     * Obtiene un truststore a partir de la ruta fisica del mismo.
     *
     * @param path la ruta de acceso al truststore en cuestion
     *
     * @return el truststore encontrado, o <code>null</code> si no se ha podido abrir
     */
    private static KeyStore getTrustStore(String path)
    {
        KeyStore trustStore = null;
        // Path and password are recorded before the open attempt, so they keep the typed values
        // even when opening fails and main exits.
        trustPath = path;
        trustPass = new String(console.readPassword("Escriba la contrasena del truststore: "));
        try {
            trustStore = CertAnalyzer.getTrustStore(trustPath, trustPass.toCharArray());
        } catch (FileNotFoundException e) {
            LOGGER.error("No se encuentra el fichero del truststore");
            console.printf("No se encuentra el truststore en esa ruta.\n");
        } catch (KeyStoreException e) {
            LOGGER.error("No se ha podido cargar el truststore. Razon: " + e.getLocalizedMessage());
            console.printf("No se ha podido cargar el truststore. Razon: " + e.getLocalizedMessage() + "\n");
        } catch (Exception e) {
            LOGGER.error("Ha ocurrido un error durante la carga del truststore: " + e.getLocalizedMessage());
        }
        return trustStore;
    }
    
    /**
     * Menu principal que permite seleccionar la operacion que se desea realizar sobre el truststore.
     *
     * @return la opcion seleccionada
     */
    private static char selectOption()
    {
        char answer;
        do {
            String opcion = console.readLine("Elija que operacion desea realizar:\n"
                    + "1) Consultar los certificados del truststore\n"
                    + "2) Anadir un certificado al truststore\n"
                    + "3) Borrar un certificado del truststore\n"
                    + "4) Cambiar la contrasena del truststore\n"
                    + "Para salir, pulsar la tecla 'E'\n"
                    + "Opcion: ").trim().toLowerCase();
            // Una respuesta vacia vuelve a mostrar el menu
            answer = opcion.isEmpty() ? ' ' : opcion.charAt(0);
        } while (answer != '1' && answer != '2' && answer != '3' && answer != '4' && answer != 'e');
        return answer;
    }
    
    /**
     * Muestra el contenido del truststore, mostrando la informacion de cada uno de sus certificados.
     *
     * @param trustStore el truststore del que se quiere obtener la informacion
     */
    private static void displayTrustStore(KeyStore trustStore)
    {
        try {
            console.printf("Listado de certificados del truststore\n");
            List<CertificateProperties> certificates = CertAnalyzer.getCertificatesProperties(trustStore);
            // Numbering starts at 1 and follows the list order. deleteCertificate relies on this
            // numbering.
            int i = 1;
            for (CertificateProperties certificate : certificates) {
                console.printf("Certificado %d de %d", i, certificates.size());
                console.printf("\n   * Alias: %s", certificate.getAlias());
                console.printf("\n   * DN Propietario: %s", certificate.getSubjectDN());
                console.printf("\n   * DN Emisor: %s", certificate.getIssuerDN());
                console.printf("\n   * Numero de serie: %s", certificate.getSerialNumber());
                console.printf("\n   * Valido desde: %s", certificate.getStartDate());
                console.printf("\n   * Valido hasta: %s", certificate.getExpDate());
                console.printf("\n*************** \n");
                i++;
            }
        } catch (KeyStoreException e) {
            LOGGER.error("Error manejando el truststore");
            exitOnError();
        }
    }
    
    /**
     * Anade un nuevo certificado al truststore.
     *
     * @param trustStore el truststore sobre el que se quiere anadir el nuevo certificado
     */
    private static void addCertificate(KeyStore trustStore)
    {
        Certificate certificate = getCertificate();
        try {
            // Si no se ha podido obtener el certificado, salimos
            if (certificate == null) {
                return;
            }
            // Si el certificado ya existe, salimos
            if (trustStore.getCertificateAlias(certificate) != null) {
                console.printf("El certificado que desea anadir ya se encuentra en el truststore.\n");
                return;
            }
            // En otro caso, anadimos el certificado
            String alias = console.readLine("Introduzca el alias que quiera que tenga el certificado: ");
            trustStore.setCertificateEntry(alias, certificate);
            // Guardamos el truststore tras el procesamiento para guardar los cambios
            storeTrustStore(trustStore);
        } catch (Exception e) {
            LOGGER.error("Error al tratar de anadir el certificado al truststore: " + e.getMessage());
            exitOnError();
        }
        // Reached only after the entry was added and saved. The early returns and the error exit
        // both skip it.
        console.printf("Certificado anadido correctamente.\n");
    }
    
    /**
     * Lee un nuevo certificado (en formato .crt o .cer) y obtiene su representacion como objeto Certificate.
     *
     * @return el certificado solicitado, o <code>null</code> si ha ocurrido algun error
     */
    private static Certificate getCertificate()
    {
        Certificate certificate = null;
        try {
            String filePath = console.readLine("Introduzca la ruta al certificado (.cer, .crt): ");
            // The X.509 factory accepts DER files and Base64 files with BEGIN/END lines.
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            InputStream is = new FileInputStream(filePath);
            certificate = factory.generateCertificate(is);
            IOUtils.closeQuietly(is);
        } catch (CertificateException e) {
            // generateCertificate also throws CertificateException for a file it cannot parse. So
            // a malformed file ends the program, while a missing file only returns null.
            LOGGER.error("Error al tratar de obtener la factoria de certificados");
            exitOnError();
        } catch (FileNotFoundException e) {
            console.printf("No se ha encontrado el certificado introducido.\n");
            LOGGER.error("No se ha encontrado el certificado introducido");
        }
        return certificate;
    }
    
    /**
     * Borra un certificado del truststore.
     *
     * @param trustStore el truststore sobre el que se quiere borrar un certificado
     */
    private static void deleteCertificate(KeyStore trustStore)
    {
        // The list is printed first so the user chooses by the number shown.
        displayTrustStore(trustStore);
        try {
            // The list is read again and indexed by the typed number. This assumes
            // getCertificatesProperties returns the same order as in displayTrustStore.
            List<CertificateProperties> certificates = CertAnalyzer.getCertificatesProperties(trustStore);
            Integer number = Integer.parseInt(console.readLine("Introduzca el numero del certificado a borrar: "));
            // Valid input is 1 to size. With 3 certificates, "2" selects index 1. Text or
            // surrounding spaces make parseInt throw, which is handled below.
            if (number < 1 || number > certificates.size()) {
                console.printf("Ese numero no esta en la lista.\n");
                return;
            }
            if (trustStore.containsAlias(certificates.get(number - 1).getAlias())) {
                trustStore.deleteEntry(certificates.get(number - 1).getAlias());
                storeTrustStore(trustStore);
                console.printf("Certificado borrado correctamente.\n");
            } else {
                console.printf("Ese alias no se encuentra en el truststore.\n");
            }
        } catch (NumberFormatException e) {
            console.printf("No se ha introducido ningun numero.\n");
        } catch (Exception e) {
            LOGGER.error("Error al tratar de borrar el certificado: " + e.getMessage());
            exitOnError();
        }
    }
    
    /**
     * Cambia la contrasena del truststore.
     *
     * @param trustStore el truststore al que se le desea modificar la contrasena
     */
    private static void changePassword(KeyStore trustStore)
    {
        String oldPassword = new String(console.readPassword("Introduzca la contrasena actual: "));
        // Compared with the password the store was opened with, whether it came from the
        // configuration or was typed.
        if (!oldPassword.equals(trustPass)) {
            console.printf("La contrasena introducida no es correcta.\n");
            return;
        }
        String newPassword = new String(console.readPassword("Introduzca la nueva contrasena: "));
        String repeatPassword = new String(console.readPassword("Repita la nueva contrasena: "));
        if (!newPassword.equals(repeatPassword)) {
            console.printf("Las contrasenas no son iguales.\n");
            return;
        }
        // Set before saving because storeTrustStore reads trustPass. If saving fails, the program
        // exits, so the new value is never used against the old file.
        trustPass = newPassword;
        try {
            storeTrustStore(trustStore);
            // Only the store file is rewritten; xades.properties keeps the old encrypted password.
            console.printf("Contrasena modificada correctamente.\n"
                    + "Si el truststore que ha modificado en el que se encuentra definido en xades.properties,\n"
                    + "recuerde actualizar el valor de \"passTrustStore\" por medio de la utilidad \"bin\\configuracion_xades\".\n");
        } catch (Exception e) {
            LOGGER.error("Error al tratar de cambiar la contrasena del truststore: " + e.getMessage());
            exitOnError();
        }
    }
    
    /**
     * Guarda la informacion del truststore en su ruta con la nueva configuracion.
     *
     * @param trustStore el truststore que se desea guardar
     */
    private static void storeTrustStore(KeyStore trustStore) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
    {
        // Written with ASCII, so isFicheroZos is false and this is always a local file. Missing
        // parent directories are created and any existing file is overwritten.
        OutputStream out = ManejoFicheros.getOutputStream(trustPath, false, Request.LENGUAJE.ASCII);
        trustStore.store(out, trustPass.toCharArray());
        out.close();
    }
    
    /**
     * Metodo auxiliar para mostrar un mensaje explicativo cada vez que se produzca un error.
     */
    private static void exitOnError()
    {
        // Every error path ends with exit status 1.
        console.printf("Ha ocurrido un error. Consulte el log para mas informacion.\n");
        System.exit(1);
    }
}
