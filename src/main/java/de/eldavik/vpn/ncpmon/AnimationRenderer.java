package de.eldavik.vpn.ncpmon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * Draws the status picture of the main screen: a large disc in the colour of the connection
 * state, a row of small labelled squares for the sub-states of the GUI flags, and the two error
 * texts above and below. MainScreen sets the public fields and takes each picture from
 * nextFrame.
 */
public class AnimationRenderer
{
	// text over the picture and under it; empty draws nothing
	public String aboveText = "";
	public String belowText = "";

	// sub-states as MainScreen copies them from ncpmonlibGuiFlags
	public int cardState = 0;       // 0 off, 1 not present, 2 present
	public int pinState = 0;        // 0 off, 1 green, 2 red
	public int linkState = 3;       // 0 down, 1 in progress, 2 up; 3 off
	public int authState = 3;       // 0 down, 1 in progress, 2 up; 3 off
	public int cryptState = 3;      // 0 down, 1 in progress, 2 up; 3 off
	public int compState = 3;       // 1 in progress, 2 up; 3 off
	public int pathFinderState = 0; // 0 off, 1 on
	public int epSecState = 0;      // 0 off, 1, 2, 3

	// connection state as the engine numbers it (CONNSTATE_VALUE): 0 disconnected, 1 connecting,
	// 2 connected, 3 expired, 4 logical tunnel
	public int stateIndex = 0;

	/**
	 * Indexed by stateIndex, so the order must stay that of MonlibState and CONNSTATE_VALUE; a new
	 * state needs a colour here.
	 */
	private static final int[] STATE_COLORS = {
			0xFF9E9E9E, // disconnected: grey
			0xFFF9A825, // connecting: amber
			0xFF2E7D32, // connected: green
			0xFFC62828, // expired: red
			0xFF1565C0  // logical tunnel: blue
	};

	private static final int OFF = 0xFFE0E0E0;
	private static final int GREEN = 0xFF43A047;
	private static final int YELLOW = 0xFFFDD835;
	private static final int RED = 0xFFE53935;
	private static final int BLUE = 0xFF1E88E5;

	// colour per value of each sub-state, in the order of LABELS
	private static final int[][] SUB_COLORS = {
			{OFF, RED, GREEN},            // card
			{OFF, GREEN, RED},            // PIN
			{OFF, YELLOW, GREEN, OFF},    // link
			{OFF, YELLOW, GREEN, OFF},    // authentication
			{OFF, YELLOW, GREEN, OFF},    // encryption
			{OFF, YELLOW, GREEN, OFF},    // compression
			{OFF, BLUE},                  // path finder
			{OFF, GREEN, YELLOW, RED}     // endpoint security
	};
	/**
	 * Row i of SUB_COLORS and LABELS[i] belong to entry i of the subStates array in nextFrame, so
	 * all three keep the same order. A row's length is the number of values it colours.
	 */
	private static final String[] LABELS = {"Card", "PIN", "Link", "Auth", "Crypt", "Comp", "PF", "EPS"};

	/**
	 * All sizes are in dp times density: the picture is 320 x 240 dp, so density 2 gives 640 x 480
	 * pixels.
	 */
	private final float density;

	public AnimationRenderer(Context context)
	{
		density = context.getResources().getDisplayMetrics().density;
	}

	/** Returns a new picture of the current state; never null. */
	public Bitmap nextFrame()
	{
		// A new bitmap on every call, so a picture already handed out is never drawn over.
		int width = (int) (320 * density);
		int height = (int) (240 * density);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// A state outside 0 to 4 is drawn in the colour of index 2.
		int state = (stateIndex >= 0 && stateIndex < STATE_COLORS.length) ? stateIndex : 2;
		paint.setColor(STATE_COLORS[state]);
		canvas.drawCircle(width / 2f, 95 * density, 45 * density, paint);

		int[] subStates = {cardState, pinState, linkState, authState, cryptState, compState, pathFinderState, epSecState};
		TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.DKGRAY);
		textPaint.setTextSize(10 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// Eight equal cells across the width, e.g. 640 px gives 80 px cells with square centres at
		// 40, 120, 200, ...
		float cell = width / (float) subStates.length;
		for (int i = 0; i < subStates.length; i++)
		{
			int[] colors = SUB_COLORS[i];
			// A value the row has no colour for is drawn as OFF.
			paint.setColor((subStates[i] >= 0 && subStates[i] < colors.length) ? colors[subStates[i]] : OFF);
			float x = cell * i + cell / 2;
			canvas.drawRect(x - 8 * density, 150 * density, x + 8 * density, 166 * density, paint);
			canvas.drawText(LABELS[i], x, 178 * density, textPaint);
		}

		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(14 * density);
		textPaint.setTextAlign(Paint.Align.LEFT);
		drawText(canvas, aboveText, textPaint, width, 4 * density);
		// The bitmap's lower edge at 240 dp cuts off whatever of belowText runs past it.
		drawText(canvas, belowText, textPaint, width, 184 * density);
		return bitmap;
	}

	// draws the text centred and wrapped to the picture's width, its top at y
	private void drawText(Canvas canvas, String text, TextPaint textPaint, int width, float y)
	{
		// Null or empty text draws nothing.
		if (text == null || text.isEmpty())
			return;
		// Wraps to the width less a 4 dp margin on each side; the translate below supplies the
		// left margin.
		StaticLayout layout = new StaticLayout(text, textPaint, width - (int) (8 * density),
				Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
		canvas.save();
		canvas.translate(4 * density, y);
		layout.draw(canvas);
		canvas.restore();
	}
}
