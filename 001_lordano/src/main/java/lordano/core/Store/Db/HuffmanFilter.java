/*
 * Serializes a record, counts how often each byte value occurs, builds a Huffman tree from those
 * counts and writes the serialized length, the count table and the packed code bits. Decoding
 * reads the length and table, rebuilds the tree with the same tree() method and walks it bit by
 * bit until it has that many bytes, then deserializes them. The two directions agree only because
 * tree() gives the same shape for the same counts. Each call stands alone, and failures are logged
 * and returned as null.
 */
package lordano.core.Store.Db;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.PriorityQueue;

import org.apache.log4j.Category;

/**
 * Serializes records and Huffman-codes their bytes. The coded form is a byte array holding the
 * serialized length, the frequencies of the bytes that occur, and the code bits.
 */
public class HuffmanFilter implements RecordFilter {

    private static Category log = Category.getInstance(
            "lordano.core.Store.Db.HuffmanFilter");

    public Object filterEncode(Object o) {
        if (!(o instanceof Serializable)) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bytes);
            oos.writeObject(o);
            oos.close();
            byte[] data = bytes.toByteArray();
            int[] freq = new int[256];
            int symbols = 0;
            for (int i = 0; i < data.length; i++) {
                // The mask maps a signed byte to 0..255 (byte -1 counts under 255), and symbols
                // counts how many values occur at least once.
                if (freq[data[i] & 0xff]++ == 0) {
                    symbols++;
                }
            }
            String[] codes = new String[256];
            assignCodes(tree(freq), "", codes);
            ByteArrayOutputStream coded = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(coded);
            out.writeInt(data.length);
            // There can be up to 256 distinct values, so the count goes in a short, not a byte.
            out.writeShort(symbols);
            for (int s = 0; s < 256; s++) {
                if (freq[s] > 0) {
                    out.writeByte(s);
                    out.writeInt(freq[s]);
                }
            }
            int bits = 0, count = 0;
            for (int i = 0; i < data.length; i++) {
                String code = codes[data[i] & 0xff];
                for (int j = 0; j < code.length(); j++) {
                    // Bits are packed most significant first: the codes "10" and "110" give 10110
                    // so far, and a byte is written at each eighth bit.
                    bits = bits << 1 | (code.charAt(j) - '0');
                    if (++count == 8) {
                        out.write(bits);
                        bits = 0;
                        count = 0;
                    }
                }
            }
            if (count > 0) {
                // The last partial byte is padded with zeros at the low end, so 3 pending bits 101
                // are written as 10100000.
                out.write(bits << (8 - count));
            }
            out.close();
            return coded.toByteArray();
        } catch (IOException e) {
            log.error("encoding problem", e);
            return null;
        }
    }

    public Object filterDecode(Object o) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) o));
            // The decoder stops after this many bytes, so the padding bits at the end are never
            // read as a symbol.
            byte[] data = new byte[in.readInt()];
            int[] freq = new int[256];
            for (int i = in.readUnsignedShort(); i > 0; i--) {
                int s = in.readUnsignedByte();
                freq[s] = in.readInt();
            }
            Node root = tree(freq);
            int bits = 0, count = 0;
            for (int i = 0; i < data.length; i++) {
                Node n = root;
                // Only leaves lack children, so a tree with a single symbol decodes each byte
                // without reading any bits.
                while (n.left != null) {
                    if (count == 0) {
                        bits = in.readUnsignedByte();
                        count = 8;
                    }
                    // Bits are taken from the top of each byte down, in the order the encoder
                    // packed them.
                    n = ((bits >> --count) & 1) == 0 ? n.left : n.right;
                }
                data[i] = (byte) n.symbol;
            }
            return new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
        } catch (IOException e) {
            log.error("decoding problem", e);
        } catch (ClassNotFoundException e) {
            log.error("decoding problem", e);
        }
        return null;
    }

    /**
     * Builds the code tree; ties are broken by creation order, so equal frequencies always give
     * the same tree.
     */
    private static Node tree(int[] freq) {
        PriorityQueue queue = new PriorityQueue();
        int order = 0;
        for (int s = 0; s < 256; s++) {
            if (freq[s] > 0) {
                queue.add(new Node(s, freq[s], order++, null, null));
            }
        }
        while (queue.size() > 1) {
            Node a = (Node) queue.poll();
            Node b = (Node) queue.poll();
            // A merged node gets a larger order than every node made before it, so when weights
            // are equal the older node is polled first.
            queue.add(new Node(-1, a.weight + b.weight, order++, a, b));
        }
        return (Node) queue.poll();
    }

    /** A lone symbol gets the empty code. */
    private static void assignCodes(Node n, String code, String[] codes) {
        if (n.left == null) {
            codes[n.symbol] = code;
        } else {
            assignCodes(n.left, code + "0", codes);
            assignCodes(n.right, code + "1", codes);
        }
    }

    private static class Node implements Comparable {
        int symbol, order;
        long weight;
        Node left, right;

        Node(int symbol, long weight, int order, Node left, Node right) {
            this.symbol = symbol;
            this.weight = weight;
            this.order = order;
            this.left = left;
            this.right = right;
        }

        public int compareTo(Object o) {
            Node n = (Node) o;
            // Weights are compared directly instead of subtracted, so large long sums cannot
            // overflow the int result.
            return weight != n.weight ? (weight < n.weight ? -1 : 1) : order - n.order;
        }
    }
}
