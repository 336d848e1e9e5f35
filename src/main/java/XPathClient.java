/*
 * Runs an interactive console loop that loads one XML document with Saxon and evaluates typed
 * XPath expressions against it, printing every result item. main builds one Processor and
 * XPathCompiler, loads the document through loadDocument, then calls readCommand on each pass.
 * Commands starting with # change the compiler's namespace bindings, which persist for later
 * expressions. Anything else is compiled and run with the document as context item, and an empty
 * command ends the loop.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;

import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;

public class XPathClient {

  /**
   * Reads lines until a blank line or end of input, prompting "- " after each one, and joins them
   * with newlines; lines "a", "b", "" give "a\nb", and a blank first line gives "".
   */
  private static String readCommand(final BufferedReader br) throws IOException {
    String line= "";
    StringBuilder res = new StringBuilder();
    System.out.print("> ");
    do {
      line = br.readLine();
      // End of input counts as a blank line, so the loop stops and main exits instead of failing
      // on null.
      if (line == null) {
        line = "";
      }
      if (line.length() != 0) {
        res.append("\n");
        System.out.print("- ");
        res.append(line);
      }
    } while(line.length() != 0);
    if (res.length() > 1) {
      // Every appended line is preceded by a newline, so the leading one is dropped here.
      return res.toString().substring(1);
    } else {
      return "";
    }
  }

  private static XdmNode loadDocument(final File document, final Processor pxp) throws SaxonApiException {
    DocumentBuilder db = pxp.newDocumentBuilder();
    db.setLineNumbering(true);
    return db.build(document);
  }

  /**
   * Takes the path of an XML document as its only parameter and starts a REPL loop
   * evaluating XPath expressions against that document.
   *
   * Lines starting with # are directives; the recognized directives are
   * #bind-ns and #unbind-ns. An empty command ends the program.
   */
  public static void main(String[] args) throws IOException {
    if (args.length != 1) {
      System.out.println("Utilisation: java XPathClient [document XML]");
      return;
    }
    System.out.println("Xpath test tool");
    Processor pxp = new Processor(false);
    XPathCompiler xpc = pxp.newXPathCompiler();
    // Expressions may reference variables that were never declared without failing to compile.
    xpc.setAllowUndeclaredVariables(true);
    XdmNode doc;
    try {
       doc = loadDocument(new File(args[0]), pxp);
    } catch (SaxonApiException e) {
     System.out.println(e.getMessage());
     return;
    }
    BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
    while (true) {
      String xp = readCommand(br);
      if (xp.startsWith("#")) {
        // Splitting on single spaces turns repeated spaces into empty tokens, so the length checks
        // below fail and the help text is printed.
        String[] ls = xp.split(" ");
        if (ls[0].equals("#bind-ns") && ls.length == 3) {
          xpc.declareNamespace(ls[1], ls[2]);
        } else if (ls[0].equals("#unbind-ns") && ls.length == 2) {
          // Binding the prefix to an empty URI is how it is removed from the compiler's static
          // context.
          xpc.declareNamespace(ls[1], "");
        } else {
          System.out.println("""
            Pour etre executees, les commandes doivent etre suivies d'un double <enter>.
            Les commandes sont soit une expression XPath soit
            \t#bind-ns <prefix> <namespace>
            \t\tAssocie le nom d'espace <namespace> au prefixe <prefix>
            \t#unbind-ns <prefix>
            \t\tDesassocie le prefixe <prefix> de tout nom d'espace
            Une commande vide quitte le programme
            """);
        }
      } else if (xp.length() == 0) {
      } else {
        try {
          XPathSelector xs = xpc.compile(xp).load();
          int i = 0;
          // Relative expressions such as child::x are evaluated from the document node.
          xs.setContextItem(doc);
          Iterator<XdmItem> it = xs.iterator();
          while (it.hasNext()) {
            XdmItem res = it.next();
            StringBuilder b = new StringBuilder();
            // Items are numbered from 1 in result order.
            b.append(++i + ": ");
            if (res.isAtomicValue()) {
              XdmAtomicValue av = (XdmAtomicValue) res;
              b.append(av.toString())
              .append(" (")
              .append(av.getPrimitiveTypeName())
              .append(")");
            } else {
              XdmNode nd = (XdmNode) res;
              String ns = nd.toString();
              if (nd.getNodeKind() == XdmNodeKind.ELEMENT) {
                b.append(nd.getNodeName());
                b.append("\n");
                // Element serializations longer than 120 characters are cut and marked with "...";
                // other node kinds are printed whole on one line.
                if (ns.length() < 120) {
                  b.append(ns);
                } else {
                  b.append(ns.substring(0, 120))
                  .append("...");
                }
              } else {
                b.append(ns.replace("\n", ""));
              }
            }
            System.out.println(b.toString());
          }
        } catch (Exception e) {
          System.out.println(e.getMessage());
        }
      }
      System.out.println();
      // The blank separator is printed before the empty command ends the program.
      if (xp.length() == 0) return;
    }
  }

}
