/*
 * Unchecked exception that carries three separate strings, an id, a message and extra info. They
 * can be copied from another instance, read one by one, read as a three-element array in that
 * order, or joined as id:msg:info. Nothing is passed to the RuntimeException constructor, so the
 * standard getMessage() returns null.
 */
package lordano.utils;

/**
 * some exceptions of this application
 *
 */
public class LordaNoException extends RuntimeException {

    private String id_ = null;
    private String msg_ = null;
    private String info_ = null;

    /** Creates a new instance of LordaNoException */
    public LordaNoException (LordaNoException source) {
        this(source.getId(), source.getMsg(), source.getInfo());
    }

    public LordaNoException(String id, String msg, String info) {
        id_ = id;
        msg_ = msg;
        info_ = info;
    }

    public String getId() {
        return id_;
    }

    public String getMsg() {
        return msg_;
    }

    public String getInfo() {
        return info_;
    }

    public String[] getMessageDescription() {
        return new String[] { id_, msg_, info_ };
    }

    /**
     * Null fields print as "null", so id "E1", msg null and info "x" give "E1:null:x".
     */
    public String getFlatMessageDesc() {
        return(new StringBuffer().append(id_)
               .append(":").append(msg_)
               .append(":").append(info_)).toString();
    }
}
