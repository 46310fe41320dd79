package zenvizo.license;

import java.io.Serializable;

/**
 * <B>Serveur:</B> contient une licence.
 */
public class License implements Serializable {
    /**
     * The fixed serialVersionUID keeps stored licenses readable. validity and startTime are
     * transient, so a deserialized License has 0 for both; only name, type, maxConcurentSession,
     * cipher and date are serialized.
     */
    static final long serialVersionUID = -1567581007966309432L;
    /**
     * <B>Serveur:</B> nom de la licence (client ou "").
     */
    String name;
    /**
     * <B>Serveur:</B> type de la licence.
     */
    String type;
    /**
     * <B>Serveur:</B> nombre maximum de sessions concurentes.
     */
    int maxConcurentSession;
    /**
     * <B>Serveur:</B> duree de validite de la licence (en milisecondes).
     */
    public transient long validity;
    /**
     * <B>Serveur:</B> date et heure de debut de validite de la licence (en milisecondes).
     */
    public transient long startTime;
    /**
     * <B>Serveur:</B> chaine cryptee identifiant la licence.
     */
    String cipher;
    /**
     * <B>Serveur:</B> date et heure du debut de validite de la licence (si non num&eacute;rique).
     */
    String date;

    /**
     * <B>Serveur:</B> cr&eacute;e une licence.
     */
    public License() {
    }


    /**
     * <B>Serveur:</B> cr&eacute;e une licence.
     *
     * @param n    nom de la licence (client ou "")
     * @param t    type de la licence
     * @param max  nombre maximum de sessions concurentes
     * @param val  duree de validite de la licence (en milisecondes)
     */
    public License(String n, String t, int max, long val) {
        // startTime stays 0 and cipher and date stay null until their setters are called.
        name = n;
        type = t;
        maxConcurentSession = max;
        validity = val;
    }


    /**
     * <B>Serveur:</B> retourne le nom de la licence (client ou "").
     *
     * @return  le nom de la licence
     */
    public String getName() {
        return name;
    }


    /**
     * <B>Serveur:</B> m&eacucte;morise le nom de la licence (client ou "").
     *
     * @param s  le nom du client
     */
    public void setName(String s) {
        name = s;
    }


    /**
     * <B>Serveur:</B> retourne le type de la licence.
     *
     * @return  le type de la licence
     */
    public String getType() {
        return type;
    }


    /**
     * <B>Serveur:</B> m&eacucte;morise le type de la licence.
     *
     * @param s  le type de la licence
     */
    public void setType(String s) {
        type = s;
    }


    /**
     * <B>Serveur:</B> retourne la date du d&eacute;but de validit&eacute; de la licence.
     *
     * @return  la date du d&eacute;but de validit&eacute; de la licence
     */
    public String getDate() {
        return date;
    }


    /**
     * <B>Serveur:</B> m&eacucte;morise la date du d&eacute;but de validit&eacute; de la licence.
     *
     * @param d  la date du d&eacute;but de validit&eacute; de la licence
     */
    public void setDate(String d) {
        // The date is stored as given and is never parsed here.
        date = d;
    }


    /**
     * <B>Serveur:</B> retourne le nombre maximum de sessions concurentes.
     *
     * @return  le nombre maximum de sessions concurentes
     */
    public int getMaxConcurentSession() {
        return maxConcurentSession;
    }


    /**
     * <B>Serveur:</B> m&eacucte;morise le nombre maximum de sessions concurentes.
     *
     * @param m  le nombre maximum de sessions concurentes
     */
    public void setMaxConcurentSession(int m) {
        // No bound check is made, so zero or a negative count is accepted.
        maxConcurentSession = m;
    }


    /**
     * <B>Serveur:</B> retourne la duree de validite de la licence (en milisecondes).
     *
     * @return  la duree de validite de la licence
     */
    public long getValidity() {
        // This returns 0 on a deserialized copy unless setValidity was called after reading.
        return validity;
    }


    /**
     * <B>Serveur:</B> m&eacucte;morise la duree de validite de la licence (en milisecondes).
     *
     * @param v  la duree de validite de la licence (en milisecondes)
     */
    public void setValidity(long v) {
        validity = v;
    }


    /**
     * <B>Serveur:</B> retourne l'heure de d&eacute;but de validit&eacute; de la licence.
     *
     * @return  l'heure de d&eacute;but de validit&eacute; de la licence
     */
    public long getStartTime() {
        // This is 0 for a new or deserialized License until setStartTime is called.
        return startTime;
    }


    /**
     * <B>Serveur:</B> m&eacucte;morise l'heure de d&eacute;but de validit&eacute; de la licence.
     *
     * @param s  l'heure de d&eacute;but de validit&eacute; de la licence
     */
    public void setStartTime(long s) {
        startTime = s;
    }


    /**
     * <B>Serveur:</B> retourne la chaine cryptee identifiant la licence.
     *
     * @return  la chaine cryptee identifiant la licence
     */
    public String getCipher() {
        return cipher;
    }


    /**
     * <B>Serveur:</B> m&eacucte;morise la chaine cryptee identifiant la licence.
     *
     * @param s  la chaine cryptee identifiant la licence
     */
    public void setCipher(String s) {
        cipher = s;
    }


    /**
     * <B>Serveur:</B> retourne une repr&eacute;sentation de cette licence.
     *
     * @return  une repr&eacute;sentation de cette licence
     */
    public String toString() {
        // cipher and startTime are left out and null fields print as "null". For example, name "",
        // type "std", max 5 and validity 3600000 give "name= type=std date=null max=5
        // validity=3600000".
        StringBuffer sb = new StringBuffer("name=");
        sb.append(name);
        sb.append(" type=");
        sb.append(type);
        sb.append(" date=");
        sb.append(date);
        sb.append(" max=");
        sb.append(maxConcurentSession);
        sb.append(" validity=");
        sb.append(validity);
        return sb.toString();
    }
}
