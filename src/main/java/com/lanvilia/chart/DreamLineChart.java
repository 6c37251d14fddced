/*
 * Renders a connected scatter of points into an ARGB bitmap of the given size and hands it to an
 * ImageView. Callers set the points, and optionally the margin and line stroke, then call
 * createChart, which paints a white background, joins consecutive points in list order with light
 * gray lines and then draws a marker for each point so the markers sit over the line ends.
 * drawChart shows that bitmap. Point y values count up from the bottom edge through relY, and the
 * margin is added to both canvas coordinates.
 */
package com.lanvilia.chart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

import java.util.Iterator;
import java.util.List;

public class DreamLineChart
{
    private int chartWidth;
    private int chartHeight;
    /**
     * Added to both the canvas x and y, so a positive margin shifts the whole plot right and down
     * rather than inward.
     */
    private int margin = 0;
    /**
     * Stroke width of the connecting lines in pixels; it is read only when createChart builds its
     * paint, so changing it later does not alter a bitmap already drawn.
     */
    private int connectionLineStroke = 6;

    private Bitmap bitmapChart;
    private Canvas c;

    private List<DreamLineChartPoint> pointList;

    public DreamLineChart(int width, int height)
    {
        chartWidth = width;
        chartHeight = height;
    }

    public void setDataPoints(List<DreamLineChartPoint> pointList)
    {
        this.pointList = pointList;
    }

    public void setConnectionLineStroke(int connectionLineStroke)
    {
        this.connectionLineStroke = connectionLineStroke;
    }

    public void setMargin(int margin)
    {
        this.margin = margin;
    }

    /**
     * Needs setDataPoints beforehand; each call allocates a new bitmap and canvas, replacing the
     * previous ones.
     */
    public void createChart()
    {
        bitmapChart = Bitmap.createBitmap(chartWidth, chartHeight, Bitmap.Config.ARGB_8888);
        c = new Canvas(bitmapChart);

        Paint pCircle = new Paint();
        pCircle.setAntiAlias(true);
        pCircle.setFilterBitmap(true);
        pCircle.setDither(true);

        Paint pCircleCenter = new Paint();
        pCircleCenter.setAntiAlias(true);
        pCircleCenter.setFilterBitmap(true);
        pCircleCenter.setDither(true);
        pCircleCenter.setColor(Color.WHITE);

        Paint pCircleBorder = new Paint();
        pCircleBorder.setAntiAlias(true);
        pCircleBorder.setFilterBitmap(true);
        pCircleBorder.setDither(true);
        pCircleBorder.setColor(Color.WHITE);
        pCircleBorder.setStyle(Paint.Style.STROKE);

        Paint pLine = new Paint();
        pLine.setAntiAlias(true);
        pLine.setFilterBitmap(true);
        pLine.setDither(true);
        pLine.setStyle(Paint.Style.STROKE);
        pLine.setStrokeWidth(connectionLineStroke);
        pLine.setColor(Color.rgb(240, 240, 240));

        Paint pBackground = new Paint();
        pBackground.setColor(Color.WHITE);
        c.drawRect(0, 0, c.getWidth(), c.getHeight(), pBackground);

        DreamLineChartPoint prevPoint = null;

        // This first pass draws only the segments, so the second pass can paint every marker on
        // top of them; n points give n minus 1 lines, and one or zero points give none.
        for(Iterator<DreamLineChartPoint> ptLines = pointList.iterator(); ptLines.hasNext(); ) {
            DreamLineChartPoint point = ptLines.next();

            if (prevPoint != null) {
                c.drawLine(prevPoint.getX() + margin, relY(prevPoint.getY()) + margin, point.getX() + margin, relY(point.getY()) + margin, pLine);
            }

            prevPoint = point;
        }

        for(Iterator<DreamLineChartPoint> ptPoints = pointList.iterator(); ptPoints.hasNext(); ) {
            DreamLineChartPoint point = ptPoints.next();

            pCircle.setColor(point.getColor());
            // The white stroke is centered on the circle's edge, so with size 10 the 7-pixel
            // stroke reaches out to radius 13.5, and the filled circle drawn next covers its inner
            // half, leaving a white ring around the colored disc.
            pCircleBorder.setStrokeWidth(point.getSize() * 0.7f);

            //box border
            c.drawCircle(point.getX() + margin, relY(point.getY()) + margin, point.getSize(), pCircleBorder);
            //main point
            c.drawCircle(point.getX() + margin, relY(point.getY()) + margin, point.getSize(), pCircle);
            //center point
            c.drawCircle(point.getX() + margin, relY(point.getY()) + margin, point.getSize()/4, pCircleCenter);
        }
    }

    public void drawChart(ImageView chartImageView)
    {
        // Shows the bitmap of createChart. The view's own content is not drawn onto it, so an
        // earlier chart or a background can't cover the new one.
        chartImageView.setImageBitmap(bitmapChart);
    }

    /**
     * Flips y so it counts up from the bottom: with a height of 200, y 50 becomes canvas row 150
     * and y 0 becomes 200.
     */
    private int relY(int y)
    {
        return chartHeight - y;
    }

    public static class DreamLineChartPoint {
        private int x;
        private int y;
        private int size;
        private int color;

        public DreamLineChartPoint(int x, int y, int size, int color)
        {
            this.setPoint(x, y, size, color);
        }

        /**
         * Replaces all four fields at once and always returns true.
         */
        public boolean setPoint(int x, int y, int size, int color)
        {
            this.x = x;
            this.y = y;
            this.size = size;
            this.color = color;

            return true;
        }

        public int getX()
        {
            return this.x;
        }

        public int getY()
        {
            return this.y;
        }

        public int getSize()
        {
            return this.size;
        }

        public int getColor()
        {
            return this.color;
        }
    }

}
