/*
 * Checks the console XPath client by writing a small temporary XML document, feeding queries to
 * XPathClient.main through a replaced standard input, and asserting on the captured standard
 * output; queries and commands in the input are separated by blank lines.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class XPathClientTest {

  private static final String LONG = "x".repeat(130);
  private static File doc;

  @BeforeClass
  public static void writeDocument() throws Exception {
    doc = File.createTempFile("doc", ".xml");
    doc.deleteOnExit();
    Files.writeString(doc.toPath(), "<r><a id=\"x\">t</a><a>" + LONG
        + "</a><c>l1\nl2</c><n:b xmlns:n=\"urn:n\"/></r>");
  }

  /**
   * Swaps in the canned input and a capturing output, restoring both in finally so later tests
   * keep the real streams even if main throws.
   */
  private static String run(String input, String... args) throws Exception {
    InputStream in = System.in;
    PrintStream out = System.out;
    ByteArrayOutputStream res = new ByteArrayOutputStream();
    try {
      System.setIn(new ByteArrayInputStream(input.getBytes("UTF-8")));
      System.setOut(new PrintStream(res, true, "UTF-8"));
      XPathClient.main(args);
    } finally {
      System.setIn(in);
      System.setOut(out);
    }
    return res.toString("UTF-8");
  }

  private static int count(String text, String part) {
    // The -1 limit keeps trailing empty pieces, so the piece count minus one equals the number of
    // occurrences.
    return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
  }

  @Test
  public void start() throws Exception {
    // With no arguments only the usage line is printed.
    assertEquals("Utilisation: java XPathClient [document XML]\n", run(""));
    String out = run("", new File(doc.getParent(), "absent.xml").getPath());
    assertTrue(out, out.contains("absent.xml"));
    // For a missing file, no prompt may appear.
    assertFalse(out, out.contains("> "));
  }

  @Test
  public void evaluate() throws Exception {
    String out = run("count(\n//a)\n\n//a\n\n//a[1]/@id\n\n//c/text()\n\n1 +\n\nstring(//a[1])\n\n\n",
        doc.getPath());
    assertTrue(out, out.contains("> - - 1: 2 (xs:integer)\n"));
    // The 130-character text is cut so "<a>" plus 117 x's makes 120 characters, followed by "...".
    assertTrue(out, out.contains("1: a\n<a id=\"x\">t</a>\n2: a\n<a>" + LONG.substring(13) + "...\n"));
    assertTrue(out, out.contains("1: id=\"x\"\n"));
    assertTrue(out, out.contains("1: l1l2\n"));
    assertTrue(out, out.contains("Unexpected token"));
    assertTrue(out, out.endsWith("1: t (xs:string)\n\n> \n"));
    assertEquals("Xpath test tool\n> - 1: 2 (xs:integer)\n\n> \n", run("count(//a)\n", doc.getPath()));
  }

  @Test
  public void namespaces() throws Exception {
    String out = run("//n:b\n\n#bind-ns n urn:n\n\n//n:b\n\n#unbind-ns n\n\n//n:b\n\n\n", doc.getPath());
    assertTrue(out, out.contains("has not been declared"));
    // Only the query between bind and unbind should match; the others fail on the undeclared
    // prefix.
    assertEquals(out, 1, count(out, "1: n:b\n"));
  }

  @Test
  public void help() throws Exception {
    String out = run("#help\n\n#bind-ns n\n\n\n", doc.getPath());
    // Help text is expected twice: from #help and from #bind-ns without its URI.
    assertEquals(out, 2, count(out, "Une commande vide quitte le programme"));
  }
}
