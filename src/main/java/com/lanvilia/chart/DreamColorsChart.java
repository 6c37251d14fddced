package com.lanvilia.chart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

import com.lanvilia.gson.DashboardColorsData;
import com.lanvilia.gson.DashboardColorsDataShades;

/**
 * Draws stacked colour columns into an offscreen bitmap. Each column's width follows its count,
 * and its shades are stacked downward from the top edge.
 */
public class DreamColorsChart
{
    private int chartWidth;
    private int chartHeight;

    private Bitmap bitmapChart;
    private Canvas c;

    private int approssimatedWidth;

    private DashboardColorsData[] columnsList;
    private int totalColumns;

    public DreamColorsChart(int width, int height)
    {
        chartWidth = width;
        chartHeight = height;
    }

    public void setDataColumns(DashboardColorsData[] columnsList, int totalColumns)
    {
        this.columnsList = columnsList;
        this.totalColumns = totalColumns;
    }

    public void createChart()
    {
        approssimatedWidth = 0;

        bitmapChart = Bitmap.createBitmap(chartWidth, chartHeight, Bitmap.Config.ARGB_8888);
        c = new Canvas(bitmapChart);

        Paint pRect = new Paint();
        pRect.setAntiAlias(true);
        pRect.setFilterBitmap(true);
        pRect.setDither(true);
        pRect.setColor(Color.WHITE);

        pRect.setColor(Color.RED);
        c.drawRect(0, 0, chartWidth, chartHeight, pRect);

        double colWidthUnit = 0;
        if (totalColumns > 0)
            colWidthUnit = (double) chartWidth / totalColumns;

        // Fractional widths and edges, so the columns fill exactly the chart width.
        double xStep = 0;

        // Columns are walked from last to first, so the last column sits at the left edge.
        for (int i = columnsList.length - 1; i >= 0; i--)
        {
            DashboardColorsData column = columnsList[i];

            double rectWidth = column.getCount() * colWidthUnit;
            DashboardColorsDataShades[] shades = column.getShades();
            // This parses as (chartHeight / count) + 1, so 100 / 3 gives 34. A column with a
            // count of zero has nothing to draw and gets 0.
            double colHeightUnit = column.getCount() > 0 ? Math.ceil(chartHeight / column.getCount() + 1) : 0;

            int yStep = 0;

            for (int j = shades.length - 1; j >= 0; j--)
            {
                DashboardColorsDataShades shade = shades[j];
                pRect.setColor(shade.getColor());
                double rectHeight = (shade.getCount() * colHeightUnit);

                c.drawRect((float) xStep, yStep, (float) (rectWidth + xStep), (int) rectHeight + yStep, pRect);

                // This keeps the right edge of the last drawn shade, rounded up to a whole pixel, for
                // cropping in drawChart. A column without shades leaves it unchanged.
                approssimatedWidth = (int) Math.ceil(rectWidth + xStep);
                yStep += rectHeight;
            }

            xStep += rectWidth;
        }
    }

    public void drawChart(ImageView chartImageView)
    {
        // The drawn area, at most the bitmap's width since a rounded-up edge can run past it, is
        // cropped and then stretched back to full size. If nothing was drawn, the width stays 0
        // and createBitmap throws.
        Bitmap croppedBitmap = Bitmap.createBitmap(bitmapChart, 0, 0, Math.min(approssimatedWidth, chartWidth), bitmapChart.getHeight());
        Bitmap resizedBmp = Bitmap.createScaledBitmap(croppedBitmap, chartWidth, chartHeight, false);
        chartImageView.setImageBitmap(resizedBmp);
        croppedBitmap.recycle();
    }

    private int relY(int y)
    {
        return chartHeight - y;
    }

}
