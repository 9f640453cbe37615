/*
 * Reads an XML list of directories, recursively searches each one for keystore files, and prints
 * the certificate lines of every keystore it finds using one shared password. main parses the
 * command line with Commons CLI, then either writes a sample XML input file or gets a password
 * from the option or the console before calling printCertificates. printCertificates maps the XML
 * into KeyDirectory objects with Jackson's XmlMapper, collects the matching file paths, and passes
 * each one to KeyStorePrinter.
 */
package syrozo;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.BufferedWriter;
import java.io.Console;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class SyroZo {

    /**
     * @param args the command line arguments
     */

    public static void main(String[] args) throws IOException, CertificateException, NoSuchAlgorithmException {
        // create Options object
        Options options = new Options();

        // add file option
        Option file = new Option("f", "file", true, "Input file");
        file.setRequired(false);
        options.addOption(file);

        // add password option
        Option password = new Option("p", "password", true, "Password");
        file.setRequired(false);
        options.addOption(password);

        // add generate option
        Option generate = new Option("g", "generate-xml", true, "Generate inputfile");
        generate.setRequired(false);
        options.addOption(generate);

        CommandLineParser parser = new DefaultParser();
        HelpFormatter formatter = new HelpFormatter();
        CommandLine cmd;

        try{
            // On a parse error, the message and usage help are printed and the process exits with
            // status 1. The return after System.exit lets the compiler treat cmd as definitely
            // assigned below.
            cmd = parser.parse(options, args);
        } catch(ParseException pe){
            System.out.println(pe.getMessage());
            formatter.printHelp("Key Explorer", options);
            System.exit(1);
            return;
        }

        String inputFile = cmd.getOptionValue("file");
        String passwordInput = cmd.getOptionValue("password");

        // This check runs before the -f check, so "-g sample.xml" works without an input file or
        // password. FileWriter overwrites any existing file, and the template holds a single
        // directory entry.
        if (cmd.hasOption("generate-xml")){
            System.out.println("Creating file " + cmd.getOptionValue("generate-xml") + "...");
            File inputXml = new File(cmd.getOptionValue("generate-xml"));
            try(BufferedWriter bw = new BufferedWriter(new FileWriter(inputXml))){
                String output = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".concat("<directories>\n")
                        .concat("    <directory>/var/tmp/</directory>\n")
                        .concat("</directories>\n");
                bw.write(output);
            }
            return;
        }

        if (inputFile == null){
            System.out.println("Missing required option: f");
            formatter.printHelp("Key Explorer", options);
            System.exit(1);
        }

        char[] pass;

        // A non-empty -p value is used directly. Otherwise the user is prompted, and readPassword
        // reads without echo. System.console() returns null when no interactive console is
        // attached, such as when input is redirected, and the code then falls back to an empty
        // char array.
        if (passwordInput != null && !passwordInput.equals("")){
            pass = passwordInput.toCharArray();
        } else {
            System.out.print("Password: ");
            Console console = System.console();
            if (console != null){
                pass = console.readPassword();
            } else {
                pass = "".toCharArray();
            }
        }

        // The same password array is passed to every keystore found.
        new SyroZo().printCertificates(inputFile, pass);
    }


    private void printCertificates(String inputFile, char[] pass) throws IOException, CertificateException, NoSuchAlgorithmException {
        System.out.println("Hostname: "+ InetAddress.getLocalHost().getHostName()+"\n");
        List<KeyDirectory> directories = new ArrayList<>();
        List<String> keyStoreList = new ArrayList<>();

        // The whole input file is read into memory and mapped as an array of KeyDirectory. Each
        // element's toString() is then used as the directory path.
        byte[] bytes = Files.readAllBytes(Paths.get(inputFile));
        ObjectMapper mapper = new XmlMapper();
        directories.addAll(
                Arrays.asList(mapper.readValue(bytes, KeyDirectory[].class)));


        for (KeyDirectory dir : directories) {
            String directory = dir.toString();
            if (Files.exists(Paths.get(directory))) {
                // Files.walk descends into all subdirectories. The try-with-resources block closes
                // the stream, which releases the open directory handles. A file reachable from two
                // listed directories is added twice.
                try (Stream<Path> walk = Files.walk(Paths.get(directory))) {
                    walk.map(Path::toString)
                            .filter(name -> (name.endsWith(".jks") || name.endsWith("p12")))
                            .forEach(keyStoreList::add);
                }
            } else {
                // A missing directory is reported, and the loop goes on with the remaining
                // entries.
                System.out.printf("Directory %s does not exist\n\n", directory);
            }
        }

        // print
        if (keyStoreList.size() > 0) {
            for (String keyStore : keyStoreList) {
                System.out.println("Keystore: " + keyStore);
                // Each keystore path gets its own KeyStorePrinter, built with the shared password.
                KeyStorePrinter printer = new KeyStorePrinter(keyStore, pass);
                printer.getCertificateLines().forEach(System.out::println);
                System.out.println();
            }
        } else {
            System.out.println("No keystores found");
        }

    }

}
