/*
 * Writes a list of DOM nodes as UTF-8 XML text to an output stream. serialize walks the list in
 * order and passes each node to serializeNode, which picks a writer method by node type; elements
 * and document fragments recurse through their children. Text and attribute values are escaped one
 * character at a time, and CDATA and comment bodies are split around their closing sequences. All
 * output goes through one writer wrapped around the stream and is flushed only at the end of
 * serialize, so bytes may not reach the stream before that call returns.
 */
package iaik.xml.crypto.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * Node serializer.
 */
public class Serializer {
  
  private static final char[] ENTITY_CR = {'&', '#', 'x', 'D', ';'};
  
  private static final char[] ENTITY_AMP = {'&', 'a', 'm', 'p', ';'};
  
  private static final char[] ENTITY_TAB = {'&', '#', 'x', '9', ';'};
  
  private static final char[] ENTITY_NEWLINE = {'&', '#', 'x', 'A', ';'};
  
  private static final char[] ENTITY_LT = {'&', 'l', 't', ';'};
  
  private static final char[] ENTITY_GT = {'&', 'g', 't', ';'};
  
  private static final char[] ENTITY_QUOT = {'&', 'q', 'u', 'o', 't', ';'};
  
  private static final char[] PI_START = {'<', '?'};
  
  private static final char[] PI_END = {'?', '>'};
  
  private static final char[] CDATA_START = 
    {'<', '!', '[', 'C', 'D', 'A', 'T', 'A', '['};
  
  private static final char[] CDATA_END = {']', ']', '>'};
  
  private static final char[] COMMENT_START = {'<', '!', '-', '-'};
  
  private static final char[] COMMENT_END = {'-', '-', '>'};
  
  /**
   * The nodes serialize writes, in list order.
   */
  NodeList nodes;
 
  OutputStream out;
  
  /**
   * Wraps out with UTF-8 encoding; every write method goes through it, and buffered characters
   * reach out only when serialize flushes.
   */
  Writer writer;
  
  public Serializer(NodeList nodes, OutputStream out) {
    this.nodes = nodes;
    this.out = out;
    try {
      // "UTF8" is the Java alias for UTF-8, which every Java platform must support, so the catch
      // is not expected to run.
      this.writer = new OutputStreamWriter(this.out, "UTF8");
    } catch (UnsupportedEncodingException e) {
      //should never happen
      throw new RuntimeException(e.getMessage());
    }
  }
  
  /**
   * Each call writes every node again and then flushes; it can be called more than once.
   */
  public void serialize() throws IOException {
    for (int i = 0; i < nodes.getLength(); i++) {
      serializeNode(nodes.item(i));
    }
    // Without this flush, characters still held in the OutputStreamWriter buffer would never reach
    // out.
    this.writer.flush();
  }
  
  private void serializeNode(Node node) throws IOException {
    switch (node.getNodeType()) {
    case Node.ELEMENT_NODE:
      writeElement((Element) node);
      break;
    case Node.ATTRIBUTE_NODE:
      writeAttribute((Attr) node);
      break;
    case Node.TEXT_NODE:
      writeText((Text) node);
      break;
    case Node.CDATA_SECTION_NODE:
      writeCData((CDATASection) node);
      break;
    // Entity references produce no output, and their children are not visited.
    case Node.ENTITY_REFERENCE_NODE:
      break;
    case Node.COMMENT_NODE:
      writeComment((Comment) node);
      break;
    case Node.PROCESSING_INSTRUCTION_NODE:
      writeProcessingInstruction((ProcessingInstruction) node);
      break;
    // A fragment has no markup of its own, so only its children are written, in order.
    case Node.DOCUMENT_FRAGMENT_NODE:
      NodeList childNodes = node.getChildNodes();
      for (int i = 0; i < childNodes.getLength(); i++) {
        serializeNode(childNodes.item(i));
      }
      break;
    // Other node types, such as documents and document types, are skipped.
    default:
      break;
    }
  }
  
  /**
   * The tag name comes from getNodeName, so it includes any prefix, and attributes follow the
   * NamedNodeMap order. An element with no children uses the empty-element form, for example <a
   * x="1"/>. Otherwise its children are written recursively between the start and end tags.
   */
  private void writeElement(Element elem) throws IOException {
    this.writer.write('<');
    this.writer.write(elem.getNodeName());
    //write attributes
    NamedNodeMap attrs = elem.getAttributes();
    // writeAttribute writes its own leading space, so no separator is needed here.
    for (int i = 0; i < attrs.getLength(); i++) {
      writeAttribute((Attr) attrs.item(i));
    }
    //write childs
    NodeList childNodes = elem.getChildNodes();
    if (childNodes.getLength() > 0) {
      this.writer.write('>');
      for (int i = 0; i < childNodes.getLength(); i++) {
        serializeNode(childNodes.item(i));
      }
      //end tag
      this.writer.write('<');
      this.writer.write('/');
      this.writer.write(elem.getNodeName());
      this.writer.write('>');
    } else {
      this.writer.write('/');
      this.writer.write('>');
    }
  }

  /**
   * Null or empty text writes nothing. Only CR, &, < and > become entity references; tabs and
   * newlines pass through unchanged.
   */
  private void writeText(Text text) throws IOException {
    String s = text.getNodeValue();
    if (s != null && s.length() > 0) {
      // lastPos marks the start of the run of plain characters not yet written, and count is its
      // length. Each escaped character flushes the run and is skipped. For "x&y", "x" is flushed,
      // "&amp;" is written, and "y" is written after the loop.
      int lastPos = 0;
      int count = 0;
      for (int i = 0; i < s.length(); i++) {
        switch (s.charAt(i)) {
        case 0x0D: 
          //replace '\r' with entity &#xD;
          this.writer.write(s, lastPos, count);
          // The +1 steps past the escaped character, so it is not written again as part of the
          // next run.
          lastPos = lastPos + count + 1;
          count = 0;
          this.writer.write(ENTITY_CR);
          break;
        case '&':
          //replace '&' with entity &amp;
          this.writer.write(s, lastPos, count);
          lastPos = lastPos + count + 1;
          count  = 0;
          this.writer.write(ENTITY_AMP);
          break;
        case '<':
          //replace '<' with entity &lt;
          this.writer.write(s, lastPos, count);
          lastPos = lastPos + count + 1;
          count  = 0;
          this.writer.write(ENTITY_LT);
          break;
        case '>':
          //replace '>' with entity &gt;
          this.writer.write(s, lastPos, count);
          lastPos = lastPos + count + 1;
          count  = 0;
          this.writer.write(ENTITY_GT);
          break;
        default:
          count++;
          break;
        }
      }
      // Writes the trailing run that no escaped character flushed.
      if (count > 0) {
        this.writer.write(s, lastPos, count);
      }
    }
  }

  /**
   * Null or empty data writes nothing, not even an empty section. For data "a]]>b", the output is
   * <![CDATA[a]]]]><![CDATA[>b]]>: "a]]" closes the first section, and the '>' opens the second.
   */
  private void writeCData(CDATASection text) throws IOException {
    String s = text.getNodeValue();
    if (s != null && s.length() > 0) {
      this.writer.write(CDATA_START);
      //a "]]>" in the data is split after "]]" into two CDATA sections
      int index1 = 0;
      while (true) {
        int index2 = s.indexOf("]]>", index1);
        if (index2 != -1) {
          this.writer.write(s, index1, (index2 + 2) - index1);
          this.writer.write(CDATA_END);
          this.writer.write(CDATA_START);
          // Resuming at index2 + 2 carries the '>' into the next section, and the search cannot
          // find the same "]]>" again.
          index1 = index2 + 2;
        } else {
          this.writer.write(s, index1, s.length() - index1);
          break;
        }
      }
      this.writer.write(CDATA_END);
    }
  }
  
  /**
   * Null or empty data writes nothing. For data "a-->b", the output is <!--a- ->b-->: the first
   * '-' is written, then a space, then the rest from the second '-'.
   */
  private void writeComment(Comment text) throws IOException {
    String s = text.getNodeValue();
    if (s != null && s.length() > 0) {
      this.writer.write(COMMENT_START);
      //a "-->" in the data gets a space after its first '-'
      int index1 = 0;
      while (true) {
        int index2 = s.indexOf("-->", index1);
        if (index2 != -1) {
          this.writer.write(s, index1, (index2 + 1) - index1);
          this.writer.write(' ');
          // Resuming one past the match start means the next search begins at the second '-', so
          // the same occurrence is not found again.
          index1 = index2 + 1;
        } else {
          this.writer.write(s, index1, s.length() - index1);
          break;
        }
      }
      this.writer.write(COMMENT_END);
    }
  }

  /**
   * Writes a leading space, then name="value". Besides the text escapes, tab, newline and '"' are
   * also replaced, so a value such as a"b for id becomes id="a&quot;b". A null or empty value
   * gives an empty pair of quotes.
   */
  private void writeAttribute(Attr attr) throws IOException {
    this.writer.write(' ');
    this.writer.write(attr.getNodeName());
    this.writer.write('=');
    this.writer.write('\"');
    String s = attr.getNodeValue();
    if (s != null && s.length() > 0) {
      int lastPos = 0;
      int count = 0;
      for (int i = 0; i < s.length(); i++) {
        switch (s.charAt(i)) {
        case 0x09: 
          //replace '\t' with entity &#x9;
          this.writer.write(s, lastPos, count);
          lastPos = lastPos + count + 1;
          count = 0;
          this.writer.write(ENTITY_TAB);
          break;
        case 0x0A: 
          //replace '\n' with entity &#xA;
          this.writer.write(s, lastPos, count);
          lastPos = lastPos + count + 1;
          count = 0;
          this.writer.write(ENTITY_NEWLINE);
          break;
        case 0x0D: 
          //replace '\r' with entity &#xD;
          this.writer.write(s, lastPos, count);
          lastPos = lastPos + count + 1;
          count = 0;
          this.writer.write(ENTITY_CR);
          break;
        case '"': 
          //replace '"' with entity &quot;
          this.writer.write(s, lastPos, count);
          lastPos = lastPos + count + 1;
          count = 0;
          this.writer.write(ENTITY_QUOT);
          break;
        case '&':
          //replace '&' with entity &amp;
          this.writer.write(s, lastPos, count);
          lastPos = lastPos + count + 1;
          count  = 0;
          this.writer.write(ENTITY_AMP);
          break;
        case '<':
          //replace '<' with entity &lt;
          this.writer.write(s, lastPos, count);
          lastPos = lastPos + count + 1;
          count  = 0;
          this.writer.write(ENTITY_LT);
          break;
        case '>':
          //replace '>' with entity &gt;
          this.writer.write(s, lastPos, count);
          lastPos = lastPos + count + 1;
          count  = 0;
          this.writer.write(ENTITY_GT);
          break;
        default:
          count++;
          break;
        }
      }
      if (count > 0) {
        this.writer.write(s, lastPos, count);
      }
    }
    this.writer.write('\"');
  }
  
  /**
   * The target follows "<?" directly, and non-empty data is separated from it by one space. Only
   * CR in the data is replaced, with &#xD;, so target t with data "x" gives <?t x?>.
   */
  private void writeProcessingInstruction(ProcessingInstruction instr) 
  throws IOException {
    this.writer.write(PI_START);
    this.writer.write(instr.getTarget());
    String s = instr.getData();
    if (s != null && s.length() > 0) {
      this.writer.write(' ');
      for (int i = 0; i < s.length(); i++) {
        if (s.charAt(i) == '\r') {
          this.writer.write(ENTITY_CR);
        } else {
          this.writer.write(s.charAt(i));
        }
      }
    }
    this.writer.write(PI_END);
  }
  
}
