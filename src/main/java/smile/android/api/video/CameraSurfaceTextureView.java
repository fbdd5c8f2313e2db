/*
 * Renders camera frames through OpenGL ES 2.0. onSurfaceCreated makes an external OES texture, a
 * shader program and a SurfaceTexture on that texture. Each frame the producer posts fires
 * onFrameAvailable, which counts it and asks for a render. onDrawFrame then latches the newest
 * frame and draws it over the whole viewport.
 */
package smile.android.api.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The camera preview of a video call: AVCaptureStream gives the camera its SurfaceTexture (made on
 * an external OES texture once the GL surface exists), and each frame that comes is drawn on the
 * view.
 */
public class CameraSurfaceTextureView extends GLSurfaceView implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
	private static final String VERTEX = "attribute vec4 pos; attribute vec2 tex; uniform mat4 m; varying vec2 t;"
		+ "void main() { gl_Position = pos; t = (m * vec4(tex, 0.0, 1.0)).xy; }";
	private static final String FRAGMENT = "#extension GL_OES_EGL_image_external : require\n"
		+ "precision mediump float; uniform samplerExternalOES s; varying vec2 t; void main() { gl_FragColor = texture2D(s, t); }";
	/**
	 * Four interleaved vertices of x, y, u, v (stride 16 bytes), ordered bottom-left,
	 * bottom-right, top-left, top-right, so a triangle strip covers the viewport with two
	 * triangles.
	 */
	private static final float[] QUAD = {-1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1};

	/**
	 * Direct and in native order, as client-side vertex arrays must be; put leaves the position at
	 * the end, so onDrawFrame sets it before each attribute pointer.
	 */
	private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
	private final float[] matrix = new float[16];
	private SurfaceTexture surfaceTexture;
	/** Textures of earlier GL surfaces; the camera may still draw into one, so they go at release. */
	private final List<SurfaceTexture> replaced = new ArrayList<>();
	private int texture, program;
	private int frames;

	public CameraSurfaceTextureView(Context context) {
		super(context);
		// Must come before setRenderer so the context is made for OpenGL ES 2.0, which the GLES20
		// shaders need.
		setEGLContextClientVersion(2);
		setRenderer(this);
		// Allowed only after setRenderer; the view then draws only when onFrameAvailable calls
		// requestRender.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	/** null until the GL surface is created. */
	public SurfaceTexture getSurfaceTexture() {
		return surfaceTexture;
	}

	public void resetFrameCounter() {
		frames = 0;
	}

	public void release() {
		if (surfaceTexture != null) {
			surfaceTexture.release();
		}
		surfaceTexture = null;
		for (SurfaceTexture st : replaced) {
			st.release();
		}
		replaced.clear();
	}

	/**
	 * Runs on the GL thread each time a new EGL context is made, so the texture, program and
	 * SurfaceTexture are built afresh; a SurfaceTexture left from an earlier context goes to
	 * replaced rather than being released.
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		int[] t = new int[1];
		GLES20.glGenTextures(1, t, 0);
		texture = t[0];
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
		GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
		GLES20.glLinkProgram(program);
		if (surfaceTexture != null) {
			replaced.add(surfaceTexture);
		}
		surfaceTexture = new SurfaceTexture(texture);
		surfaceTexture.setOnFrameAvailableListener(this);
	}

	private static int shader(int type, String source) {
		int s = GLES20.glCreateShader(type);
		GLES20.glShaderSource(s, source);
		GLES20.glCompileShader(s);
		return s;
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
	}

	public void onDrawFrame(GL10 gl) {
		// Read once so a release from another thread between the check and the calls cannot leave
		// a null here.
		SurfaceTexture st = surfaceTexture;
		if (st == null) {
			return;
		}
		// Latches the newest camera frame into the OES texture; the matrix then maps the quad's u,
		// v to that frame's crop and orientation.
		st.updateTexImage();
		st.getTransformMatrix(matrix);
		GLES20.glUseProgram(program);
		int pos = GLES20.glGetAttribLocation(program, "pos"), tex = GLES20.glGetAttribLocation(program, "tex");
		quad.position(0);
		GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, quad);
		// Texture coordinates start two floats into each vertex.
		quad.position(2);
		GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(pos);
		GLES20.glEnableVertexAttribArray(tex);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "m"), 1, false, matrix, 0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	public void onFrameAvailable(SurfaceTexture st) {
		frames++;
		requestRender();
	}
}
