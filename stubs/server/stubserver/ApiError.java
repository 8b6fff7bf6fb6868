package stubserver;

/** An API error answer {"error": {"error_code": code, "error_msg": message}}; part of the stub server (stubs/). */
public class ApiError extends RuntimeException {

	public final int code;

	public ApiError(int code, String msg){
		super(msg);
		this.code=code;
	}
}
