package tcp.horiba;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.Wavelength;
import lordano.io.TCPByteMessage;
import lordano.io.TCPMessageCreator;
import lordano.io.TFCByteArrayInputStream;

/**
 * Reads one reply of the measurement server, framed as HoribaMessageCreator frames the requests:
 * an int with the number of bytes that follow, the int message type and the body.
 * ROUTINE_LIST_MSG: int count and that many routine names.
 * ACQUISITION_MSG: long time ID, error text (empty when the acquisition succeeded), int count and
 * that many points of wavelength (nm), Psi and Delta (degrees) as doubles.
 * The server does not send the angle of incidence: the points get the fixed parameter.
 */
public class HoribaMessageReader implements TCPByteMessage {

    static Category logger = Category.getInstance(HoribaMessageReader.class.getName());

    /** a longer length means the stream is not at the start of a message */
    static final int MAX_LENGTH = 16 * 1024 * 1024;

    private byte[] message;
    private int type = -1;
    private boolean valid;
    private boolean stopped;
    private String[] routines;
    /** wavelength, Psi, Delta of each point */
    private double[] points;
    private long timeID;
    private String errorText = "";
    /** angle of incidence in degrees; 70 as the dynamic batch's angle field */
    private double angle = 70.0;

    public int getMessageLength() {
        return message == null ? 0 : message.length;
    }

    public void readFrom(InputStream is) {
        try {
            // DataInputStream reads no further than asked, so the caller's stream stays at the next message
            DataInputStream in = new DataInputStream(is);
            int length = in.readInt();
            if (length < 4 || length > MAX_LENGTH)
                throw new IOException("Invalid message length " + length);
            byte[] arr = new byte[length];
            in.readFully(arr);
            setMessage(arr);
        } catch (IOException e) {
            valid = false;
            errorText = "Problem reading the message: " + e;
            // after stopMessageReader the socket is closed under the read
            if (!stopped)
                logger.error(errorText);
        }
    }

    /** the message without its length */
    public void setMessage(byte[] arr) {
        message = arr;
        valid = false;
        try {
            DataInputStream in = new DataInputStream(new TFCByteArrayInputStream(arr));
            type = in.readInt();
            if (type == TCPMessageCreator.ROUTINE_LIST_MSG) {
                routines = new String[readCount(in, 2)];
                for (int i = 0; i < routines.length; i++)
                    routines[i] = in.readUTF();
            } else if (type == TCPMessageCreator.ACQUISITION_MSG) {
                timeID = in.readLong();
                errorText = in.readUTF();
                points = new double[3 * readCount(in, 24)];
                for (int i = 0; i < points.length; i++)
                    points[i] = in.readDouble();
            } else {
                throw new IOException("Unknown message type " + type);
            }
            valid = true;
        } catch (IOException e) {
            errorText = "Invalid message: " + e.getMessage();
            logger.error(errorText);
        }
    }

    /** a count of items of at least itemBytes each, checked against the bytes left */
    private static int readCount(DataInputStream in, int itemBytes) throws IOException {
        int n = in.readInt();
        if (n < 0 || (long) n * itemBytes > in.available())
            throw new IOException("Invalid count " + n);
        return n;
    }

    public boolean isValid() {
        return valid;
    }

    public String getMessageName() {
        if (type == TCPMessageCreator.ROUTINE_LIST_MSG)
            return "Receive routine list";
        if (type == TCPMessageCreator.ACQUISITION_MSG)
            return "Receive measured data";
        return "Unknown message";
    }

    public void stopMessageReader() {
        stopped = true;
    }

    /**
     * String[] of routine names, or ElliPt[] with a Psi and a Delta point per wavelength; null for
     * an invalid message or a failed acquisition.
     */
    public Object getMessageContent() {
        if (!valid)
            return null;
        if (type == TCPMessageCreator.ROUTINE_LIST_MSG)
            return routines;
        if (errorText.trim().length() > 0)
            return null;
        ElliPt[] pts = new ElliPt[points.length / 3 * 2];
        for (int i = 0; i < points.length / 3; i++) {
            double wl = points[3 * i];
            pts[2 * i] = new ElliPt(points[3 * i + 1], ElliPt.PSI, new Angle(Angle.DEG, angle), new Wavelength(Wavelength.NM, wl));
            pts[2 * i + 1] = new ElliPt(points[3 * i + 2], ElliPt.DELTA, new Angle(Angle.DEG, angle), new Wavelength(Wavelength.NM, wl));
        }
        return pts;
    }

    public long getTimeID() {
        return timeID;
    }

    public String getErrorText() {
        return errorText;
    }

    /** the angle of incidence in degrees */
    public void setFixedParameter(double val) {
        angle = val;
    }
}
