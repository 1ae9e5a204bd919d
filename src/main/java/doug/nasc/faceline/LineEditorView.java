package doug.nasc.faceline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Editor surface for the overlay lines. It always holds at least one line, and selectedIndex
 * points into lines.
 */
public class LineEditorView extends SurfaceView
{
    public final int baseIndex=0;
    public Paint linePaint=new Paint();
    public Paint loadingPaint=new Paint();
    public Paint handlePaint=new Paint();
    public float cx, cy, radius, x2, y2, angle=-45.0f;
    public static int visitCount=0;
    public float redraw=0;
    public boolean ready=false;
    public Canvas canvas;
    public ArrayList<Line> lines;
    public float topbar, leftpane, rightpane, fourth, bottombar, fullHeight, vmid, hmid;
    float third;
    public float screenWidth;
    public float screenHeight;
    public int selectedIndex=0;
    public String angleText="";
    MainActivity activity;

    public LineEditorView(Context c, MainActivity ac)
    {
        super(c);
        activity=ac;
        angleText=""+Math.abs(angle);

        linePaint.setARGB(255,200,0,0);
        linePaint.setTextSize(40.0f);
        linePaint.setTextAlign(Paint.Align.CENTER);
        loadingPaint.setARGB(255,200,0,0);
        loadingPaint.setTextSize(60.0f);
        loadingPaint.setTextAlign(Paint.Align.CENTER);
        handlePaint.setColor(Color.BLUE);
        handlePaint.setTextSize(40.0f);
        linePaint.setStrokeWidth(linePaint.getStrokeWidth()+3);
        loadingPaint.setStrokeWidth(linePaint.getStrokeWidth()+3);
        handlePaint.setStrokeWidth(linePaint.getStrokeWidth()+3);
        // SurfaceView skips onDraw by default. Without this call none of the lines would be
        // painted.
        setWillNotDraw(false);

        // Get screen size
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        Point ss = new Point();
        d.getSize(ss);

        // Screen Info
        this.screenWidth=ss.x;
        this.screenHeight=ss.y;
        radius=ss.x;
        // Get mid points x,y
        cx=ss.x >> 1;
        cy=ss.y >> 1;
        hmid=(ss.x >> 1);
        vmid=(ss.y >> 1);
        // Screen divisions
        third=cx/3.0f;
        fourth=screenHeight/4.0f;
        topbar=screenHeight/2.0f;
        bottombar=screenHeight/(2.5f/2.0f);
        leftpane=cx-screenHeight/4.0f;
        rightpane=cx-screenHeight/2.5f;
        fullHeight=screenHeight/5.0f*5.0f;
        // This is a point one screen width from the centre at -45 degrees. The sine is negative,
        // so y2 lies above the centre because screen y grows downward.
        x2 = (float) (cx + radius * Math.cos(Math.toRadians(angle+0.0f)));
        y2 = (float) (cy + radius * Math.sin(Math.toRadians(angle+0.0f)));
        lines = new ArrayList<Line>();
        // The first line is horizontal through the centre. With cx 540 it runs from 180 to 720,
        // with its handle on the left end.
        Line l = new Line();
        // Map to screen co-ordinates
        l.top =cy;
        l.bottom=cy;
        l.left=cx-(cx/1.5f);
        l.right=cx+(cx/3.0f);
        l.handleX=l.left;
        l.handleY=l.top;
        // Add line to the list of lines
        lines.add(l);
        selectedIndex=0;
    }
    public void addLine()
    {
        Line l = new Line();
        // Map to screen co-ordinates
        l.top =cy/3f;
        l.bottom=(screenHeight-l.top);
        l.left=cx;
        l.right=cx;
        l.handleX=l.right;
        l.handleY=l.bottom;
        lines.add(l);
        // Select the new line
        selectedIndex=lines.size()-1;
        activity.paintSurface.showOverlay();
    }
    /**
     * Moves whichever end of the selected line is nearer the touch and puts the handle there. On a
     * tie the left/top end moves.
     */
    public void moveEndpoint(float ex, float ey)
    {
        // Find which end point is closest
        Line line=lines.get(selectedIndex);
        // Get distance to input from both points
        double ld=Math.sqrt((line.left-ex)*(line.left-ex)+(line.top-ey)*(line.top-ey));
        double rd=Math.sqrt((line.right-ex)*(line.right-ex)+(line.bottom-ey)*(line.bottom-ey));
        // Find min distance
        Double minimum = Collections.min(Arrays.asList(ld, rd));
        // Set min point to ex, ey
        if(minimum==ld)
        {
            line.left =ex;
            line.top=ey;
            line.handleX=line.left;
            line.handleY=line.top;
        }
        else
        {
            line.right=ex;
            line.bottom=ey;
            line.handleX=line.right;
            line.handleY=line.bottom;
        }
        activity.paintSurface.showOverlay();
    }
    /**
     * Disabled lines stay in the list but are not drawn. The button text turns black when disabled
     * and red when enabled.
     */
    public void toggleLine(Button lineButton)
    {
        // Get current selected line
        Line l=lines.get(selectedIndex);
        if(l.enabled)
        {
            l.enabled=false;
            lineButton.setTextColor(Color.BLACK);
        }
        else
        {
            l.enabled=true;
            lineButton.setTextColor(Color.RED);
        }
        activity.paintSurface.showOverlay();
    }
    public void removeLine()
    {
        // The last remaining line is never removed. After a removal the selection jumps to the
        // final line.
        if(lines.size()>1)
        {
            // Remove the line and select the last one
            lines.remove(selectedIndex);
            selectedIndex=lines.size()-1;
        }
    }
    public void selectNextLine()
    {
        // Increment the selected Index
        selectedIndex++;
        // if index is the size of the array then its out of range so reset it back to 0
        if(selectedIndex==lines.size())
            selectedIndex=0;
        // redraw
        activity.paintSurface.showOverlay();
    }
    /**
     * The handle is compared by exact float equality with the left/top end. If both ends coincide,
     * it goes to right/bottom, which is the same point.
     */
    public void toggleHandle()
    {
        // Toggle between start point and end point with a single handle
        Line line=lines.get(selectedIndex);
        // If handle is at start point change it to end point
        if(line.left==line.handleX && line.top==line.handleY)
        {
            line.handleX=line.right;
            line.handleY=line.bottom;
        }
        else
        // Otherwise set it to the first point
        {
            line.handleX=line.left;
            line.handleY=line.top;
        }
        activity.paintSurface.showOverlay();
    }
    public class Line
    {
        public float top, left, bottom, right, handleX;
        public float handleY;
        public boolean enabled=true;
    }
    @Override
    protected void onDraw(Canvas canvas2)
    {
        angleText=String.valueOf(Math.abs(angle));
        canvas=canvas2;
        if(MainActivity.previewRunning)
        {
            for(int i=0;i<lines.size();i++)
            {
                Line line=lines.get(i);
                if(line.enabled)
                {
                    Paint currLp;
                    if(i==activity.tapCount)
                        currLp=handlePaint;
                    else
                        currLp= linePaint;
                    canvas.drawLine(line.left, line.top, line.right, line.bottom, currLp);

                    // Only the selected line shows its handle dot.
                    if (i == selectedIndex)
                    {
                        canvas.drawCircle(line.handleX, line.handleY, 3.0f, handlePaint);
                    }
                    }
                canvas.save();
                // The label is turned -90 degrees about its own anchor so it reads along the left
                // edge.
                canvas.rotate(-90.0f, 50f, vmid);
                canvas.drawText("Line " + (selectedIndex + 1), 50f, vmid, linePaint);
                canvas.restore();
                }
        }
        else
        {
            canvas.drawColor(Color.BLACK);
            canvas.save();
            canvas.rotate(-90.0f, hmid, vmid);
            canvas.drawText("Loading...", hmid, vmid, loadingPaint);
            canvas.restore();
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float x = event.getX();
        float y = event.getY();
		// Masking drops the pointer index, so a second finger also matches ACTION_POINTER_DOWN,
		// which reads that finger's position by its action index.
		switch (event.getAction()&MotionEvent.ACTION_MASK)
		{
            case MotionEvent.ACTION_DOWN:// GET INPUT WHEN FINGER TOUCHES SCREEN
                moveEndpoint(x, y);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:// GET INPUT AFTER FINGER TOUCHES SCREEN
                moveEndpoint(event.getX(event.getActionIndex()), event.getY(event.getActionIndex()));
                break;
            default:
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }
}
