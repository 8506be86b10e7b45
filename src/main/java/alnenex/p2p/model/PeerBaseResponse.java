/*
 * Success envelope for P2P replies. ok is the only way to populate it and always sets code 1 with
 * the fixed success text.
 */
package alnenex.p2p.model;

/**
 * P2P 返回体，序列化为 {"code":1,"info":"请求成功","data":{...}}
 */
public class PeerBaseResponse<T> {

    private int code;

    private String info;

    private T data;

    public static <T> PeerBaseResponse<T> ok(T data) {
        PeerBaseResponse<T> response = new PeerBaseResponse<>();
        response.code = 1;
        response.info = "请求成功";
        response.data = data;
        return response;
    }
}
