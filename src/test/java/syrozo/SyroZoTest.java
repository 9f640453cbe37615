/*
 * Drives the key-explorer command line end to end and checks its printed text. The run helper
 * captures what main prints, keytool builds real JKS and PKCS12 stores by launching the JDK's
 * keytool, and directories writes the XML directory list that the -f option reads. Everything is
 * created inside a JUnit temporary directory. The options test instead starts a separate JVM,
 * because only a child process can report an exit status.
 */
package syrozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SyroZoTest {

    @TempDir
    Path temp;

    /**
     * Swaps System.out for a buffer while main runs; finally restores the real stream even when
     * main throws, so one failing test does not silence the output of later ones.
     */
    private static String run(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            SyroZo.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    private static Process start(String tool, String... args) throws IOException {
        // Takes the tool from the JDK running the tests, so keytool and java match the test's own
        // runtime.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/" + tool));
        command.addAll(List.of(args));
        // Merging stderr into stdout lets a single read of the input stream collect usage text
        // wherever the program prints it.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    private static void keytool(String keyStore, String type, String... args) throws Exception {
        // Store and key passwords are both secret123, the value the scan test passes with -p; the
        // fixed CN=test name makes subject and issuer of each self-signed pair CN=test.
        List<String> command = new ArrayList<>(List.of("-keystore", keyStore, "-storetype", type,
                "-storepass", "secret123", "-keypass", "secret123", "-dname", "CN=test"));
        command.addAll(List.of(args));
        assertEquals(0, start("keytool", command.toArray(new String[0])).waitFor());
    }

    private String directories(Path... paths) throws IOException {
        StringBuilder xml = new StringBuilder("<directories>");
        for (Path path : paths) {
            xml.append("<directory>").append(path).append("</directory>");
        }
        // Always writes dirs.xml, so a later call in the same test overwrites an earlier one; the
        // path is returned as a string ready for -f.
        return Files.writeString(temp.resolve("dirs.xml"), xml.append("</directories>")).toString();
    }

    @Test
    void generatesTemplateThatReadsBack() throws Exception {
        // The file already exists with placeholder content; the expected message still says it is
        // being created, and the readback proves the content was replaced.
        Path xml = Files.writeString(temp.resolve("dirs.xml"), "replaced");
        assertEquals("Creating file " + xml + "...\n", run("-g", xml.toString()));
        KeyDirectory[] read = new XmlMapper().readValue(xml.toFile(), KeyDirectory[].class);
        assertEquals("[/var/tmp/]", List.of(read).toString());
    }

    @Test
    void printsEveryEntryOfEveryKeystoreFound() throws Exception {
        // Keystores sit one level below the listed stores directory, so finding them needs a
        // recursive search.
        Path stores = Files.createDirectories(temp.resolve("stores/nested"));
        keytool(stores + "/a.jks", "JKS", "-genkeypair", "-alias", "pair", "-keyalg", "RSA");
        keytool(stores + "/b.p12", "PKCS12", "-genkeypair", "-alias", "other", "-keyalg", "RSA");
        keytool(stores + "/b.p12", "PKCS12", "-genseckey", "-alias", "secret", "-keyalg", "AES", "-keysize", "128");
        Files.writeString(stores.resolve("broken.jks"), "not a keystore");
        Files.writeString(stores.resolve("notes.txt"), "");
        Path missing = temp.resolve("missing");

        String out = run("-f", directories(missing, temp.resolve("stores")), "-p", "secret123");

        assertTrue(out.startsWith("Hostname: ") && out.contains("Directory " + missing + " does not exist"), out);
        assertTrue(out.contains("Keystore: " + stores + "/a.jks\nAlias: pair\n    Subject: CN=test\n    Issuer: CN=test\n"), out);
        assertTrue(out.contains("Keystore: " + stores + "/b.p12\n") && out.contains("Alias: other\n"), out);
        assertTrue(out.contains("Alias: secret\n") && out.contains("broken.jks\nCannot read keystore: "), out);
        // Only the pair in a.jks and other in b.p12 carry certificates; the secret key and
        // broken.jks print no dates, so the split gives three pieces, that is two separators.
        assertEquals(2, out.split("Not after: ").length - 1, out);
        assertTrue(!out.contains("notes.txt") && !out.contains("No keystores found"), out);
    }

    @Test
    void wrongPasswordStopsTheScan() throws Exception {
        keytool(temp + "/a.p12", "PKCS12", "-genkeypair", "-alias", "pair", "-keyalg", "RSA");
        // The wrong password surfaces as an IOException out of main, not as a Cannot read keystore
        // line.
        assertThrows(IOException.class, () -> run("-f", directories(temp), "-p", "wrong"));
    }

    @Test
    void asksForPasswordWhenNoneIsGiven() throws Exception {
        String input = directories(temp);
        assertTrue(run("-f", input).startsWith("Password: Hostname: "));
        String out = run("-f", input, "-p", "");
        // Here the directory holds only dirs.xml, hence the No keystores found ending; an empty -p
        // still leads to the Password prompt.
        assertTrue(out.startsWith("Password: Hostname: ") && out.endsWith("No keystores found\n"), out);
    }

    @Test
    void badOptionsPrintUsageAndExit() throws Exception {
        // Covers an unknown option, -f missing its argument, and -psecret; each must print usage
        // with status 1.
        for (String bad : List.of("--unknown", "-f", "-psecret")) {
            Process process = start("java", "-cp", System.getProperty("java.class.path"), "syrozo.SyroZo", bad);
            String out = new String(process.getInputStream().readAllBytes());
            assertEquals(1, process.waitFor(), out);
            assertTrue(out.contains("usage: Key Explorer"), out);
        }
    }
}
