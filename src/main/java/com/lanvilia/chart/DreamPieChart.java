/*
 * Paints a donut chart into an ARGB bitmap and shows it in an ImageView. Callers set the segments,
 * and optionally the label options through drawBiggerPercent, then call createChart. It fits a
 * square of the smaller dimension at the top left, draws each segment as a pie slice starting at
 * 130 degrees, and covers the middle with a white circle to leave a ring. It can also print the
 * largest segment percentage with a percent sign in the center. drawChart only hands over the
 * bitmap built by the last createChart.
 */
package com.lanvilia.chart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.widget.ImageView;

import java.util.Iterator;
import java.util.List;

public class DreamPieChart
{
    private int chartWidth;
    private int chartHeight;
    private int percentNumberFontSize;
    private boolean drawPercentNumber = true;
    private int colorPercentNumber = Color.rgb(0, 0, 0);

    private Typeface fontPercentNumber;
    private Typeface fontPercentSymbol;

    private Bitmap bitmapChart;
    private Canvas c;

    private List<DreamPieChartSegment> segmentList;

    public DreamPieChart(int width, int height)
    {
        chartWidth = width;
        chartHeight = height;
    }

    /**
     * The values are only stored here and take effect in the next createChart, which builds its
     * text paints from them.
     */
    public void drawBiggerPercent(boolean drawIt, int textColor, int percentNumberFontSize, Typeface fontPercentNumber, Typeface fontPercentSymbol)
    {
        drawPercentNumber = drawIt;
        colorPercentNumber = textColor;
        this.percentNumberFontSize = percentNumberFontSize;
        this.fontPercentNumber = fontPercentNumber;
        this.fontPercentSymbol = fontPercentSymbol;
    }

    public void setDataSegments(List<DreamPieChartSegment> segmentList)
    {
        this.segmentList = segmentList;
    }

    public void createChart()
    {
        bitmapChart = Bitmap.createBitmap(chartWidth, chartHeight, Bitmap.Config.ARGB_8888);
        c = new Canvas(bitmapChart);

        // Canvas angles run clockwise from the 3 o'clock direction, so the first slice begins
        // below and to the left of the center.
        int startAngle = 130;
        int pieChartSize;
        if (chartWidth < chartHeight)
            pieChartSize = chartWidth;
        else
            pieChartSize = chartHeight;

        Paint outCircle = new Paint();
        outCircle.setAntiAlias(true);
        outCircle.setFilterBitmap(true);
        outCircle.setDither(true);
        outCircle.setColor(Color.rgb(255, 255, 255));

        Paint sliceArc = new Paint();
        sliceArc.setAntiAlias(true);
        sliceArc.setFilterBitmap(true);
        sliceArc.setDither(true);
        sliceArc.setColor(Color.rgb(81, 81, 81));

        Paint inCircle = new Paint();
        inCircle.setAntiAlias(true);
        inCircle.setFilterBitmap(true);
        inCircle.setDither(true);
        inCircle.setColor(Color.rgb(255, 255, 255));

        Paint percentValue = new Paint();
        percentValue.setColor(colorPercentNumber);
        percentValue.setTextSize(percentNumberFontSize);
        percentValue.setTypeface(fontPercentNumber);

        Paint percentSymbol = new Paint();
        percentSymbol.setColor(colorPercentNumber);
        percentSymbol.setTextSize(percentNumberFontSize);
        percentSymbol.setTypeface(fontPercentSymbol);

        // Create the rectangle needed by drawArc
        RectF rectF = new RectF(0, 0, pieChartSize, pieChartSize);

        c.drawOval(rectF, outCircle);

        // maxValue starts at 0, so an empty segment list draws no slices and the label reads 0%.
        int maxValue = 0;
        int totalDegree = 0;

        for(Iterator<DreamPieChartSegment> segments = segmentList.iterator(); segments.hasNext(); ) {

            DreamPieChartSegment slice = segments.next();

            totalDegree += slice.getDegreePercentage();
            int sweepAngle;

            // The last slice sweeps 360 minus the earlier slices' degrees, which closes the circle
            // even when degrees are truncated or the percentages don't sum to 100: three 33%
            // segments get 118, 118 and 124 degrees.
            if (!segments.hasNext())
            {
                sweepAngle = (360 - totalDegree) + slice.getDegreePercentage();
            }
            else
            {
                sweepAngle = slice.getDegreePercentage();
            }

            sliceArc.setColor(slice.getColor());
            c.drawArc(rectF, startAngle, sweepAngle, true, sliceArc);
            // Advances by the nominal degrees so the slices abut; the widened final sweep affects
            // only the last arc.
            startAngle += slice.getDegreePercentage();

            if (slice.getPercentage() > maxValue)
            {
                maxValue = slice.getPercentage();
            }
        }

        // With a size of 140 the hole has a radius of 70 minus 20, leaving a ring 20 pixels thick.
        c.drawCircle(pieChartSize / 2, pieChartSize / 2, (pieChartSize / 2) - pieChartSize/7, inCircle);

        if (drawPercentNumber)
        {
            Rect boundsPerventValue = new Rect();
            percentValue.getTextBounds(String.valueOf(maxValue), 0, String.valueOf(maxValue).length(), boundsPerventValue);

            Rect boundsPerventSymbol = new Rect();
            percentSymbol.getTextBounds("%", 0, 1, boundsPerventSymbol);

            int valWidth = boundsPerventValue.width();
            int percWidth = boundsPerventSymbol.width();

            // The number and the symbol are centered as a pair: the number starts half of both
            // widths left of center, and the percent sign starts 5 pixels after the number ends,
            // both on a baseline half the number's height below center.
            c.drawText(String.valueOf(maxValue), (pieChartSize / 2) - (valWidth / 2) - (percWidth / 2), (pieChartSize / 2) + (boundsPerventValue.height() / 2), percentValue);
            c.drawText("%", (pieChartSize / 2) - (percWidth / 2) + (valWidth / 2) + 5, (pieChartSize / 2) + (boundsPerventValue.height() / 2), percentSymbol);
        }
    }

    public void drawChart(ImageView chartImageView)
    {
        chartImageView.setImageBitmap(bitmapChart);
    }

    public static class DreamPieChartSegment {
        private int percentage;
        private int color;

        public DreamPieChartSegment(int percentage, int color)
        {
            this.percentage = percentage;
            this.color = color;
        }

        public int getDegreePercentage()
        {
            // Integer arithmetic truncates, so 33 percent gives 118 degrees rather than 118.8.
            return percentage * 360 / 100;
        }

        public int getPercentage()
        {
            return percentage;
        }

        public int getColor()
        {
            return color;
        }
    }

}
