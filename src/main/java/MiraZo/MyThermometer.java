package MiraZo;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JPanel;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.MeterInterval;
import org.jfree.chart.plot.MeterPlot;
import org.jfree.data.Range;
import org.jfree.data.general.DefaultValueDataset;

/**
 * Dial gauge covering -10 to 50 °C. The span between the left and right margins is shaded in 50
 * bands with rising opacity. The parts outside the margins are grey.
 */
public class MyThermometer extends JPanel implements ChartMouseListener
{
    public  ChartPanel          chartPanel;
    public  DefaultValueDataset Data;

    /**
     * These are the full dial limits. SetRanges expects both margins to lie inside them.
     */
    private final double minTemp = -10;         // This is the minimum temp. for the full range
    private final double maxTemp = 50;          // This is the maximum temp. for the full range
    private double left_margin  = 10;           // This is initial left margin.
    private double right_margin = 30;           // This is initial right margin.
    private final int num_ranges = 50;          // This is the number of thermometer ranges

    /**
     * These colour components are read only by SetRanges, so a change shows after the next
     * SetRanges call.
     */
    public int r = 0;                           // This is red component to draw the ranges
    public int g = 255;                         // This is green component to draw the ranges
    public int b = 0;                           // This is blue component to draw the ranges

    private static enum Set_Range_t             // This is a set range enumeration and defines what portion of the thermometer range is beaing selected to be changes
    {
        IDLE,
        SET_LEFT_MARGIN,
        SET_RIGHT_MARGIN
    }
    
    Set_Range_t Set_Range;

    public MyThermometer()                      // The class constructor
    {
        // createThermometer also assigns Data. No bands are drawn until SetRanges is called.
        chartPanel = createThermometer();
        Set_Range = Set_Range_t.IDLE;
   }

    /**
     * Set the the thermometer margins and ranges
     * @param  leftm : New left top. Value must be equal to or greater that the minTemp constant
     * @param  rightm: New right top. Value must be equal to or smaller than maxTemp constant
     */    
    public void SetRanges(double leftm, double rightm)
    {
        double  margin;
        double  next_margin;

        margin      = leftm;
        left_margin = leftm;
        right_margin= rightm;

        MeterPlot Plot = (MeterPlot) chartPanel.getChart().getPlot();        
        // Old intervals are cleared so that repeated calls do not stack bands.
        Plot.clearIntervals();

        // Before the left margin set a range to color the out-of-range with a different color
        Plot.addInterval(new MeterInterval("", new Range(minTemp, left_margin), Color.lightGray, new BasicStroke(2.0f), new Color(0, 0, 0, 60)));

        // Create the left to right set of color boxes with color interpolation        
        for(int i=0; i < num_ranges; i++)
        {
            // Band width is (right - left) / 50. For margins 10 and 30 that is 0.4 °C per band.
            next_margin = margin + (right_margin - left_margin)/num_ranges;
            // Integer alpha of (i * 150) / 50 = 3 * i, running from 0 for the first band to 147
            // for the last.
            Plot.addInterval(new MeterInterval("", new Range(margin, next_margin) , null, null, new Color(r, g, b, (i * 150)/num_ranges)));
            margin = next_margin;
        }
        
        // After the right margin set a range to color the out-of-range with a different color
        Plot.addInterval(new MeterInterval("", new Range(right_margin, maxTemp), Color.lightGray, new BasicStroke(2.0f), new Color(0, 0, 0, 60)));
    }
    
    
    /**
     * Redraws with the stored margins, for example after SetLeftMargin, SetRightMargin or a colour
     * change.
     */
    public void SetRanges()
    {
        this.SetRanges(left_margin, right_margin);
    }

    public double GetMinTemp()
    {
       return minTemp;
    }

    public double GetMaxTemp()
    {
       return maxTemp;
    }

    public double GetLeftMargin()
    {
       return left_margin;
    }

    public double GetRightMargin()
    {
       return right_margin;
    }
    
    public void SetTitle(String title)
    {
        this.chartPanel.getChart().setTitle(title);
    }
    
    /**
     * Stores the value only; call SetRanges() to redraw.
     */
    public void SetLeftMargin(double Margin)
    {
        left_margin = Margin;
    }

    public void SetRightMargin(double Margin)
    {
        right_margin = Margin;
    }

    // Private function to create the temperature meter
    private ChartPanel createThermometer()
    {
        // The needle starts at 0. Callers move it by setting a value on Data.
        Data = new DefaultValueDataset(0);
        
        MeterPlot Plot = new MeterPlot(Data);
        Plot.setRange(new Range(minTemp, maxTemp));
                
        Plot.setDialBackgroundPaint(Color.lightGray);
        Plot.setNeedlePaint(Color.lightGray);
        Plot.setDialOutlinePaint(Color.gray);
        Plot.setMeterAngle(260);
       
        Plot.setTickLabelsVisible(true);        
        Plot.setTickLabelFont(new Font("Dialog", Font.BOLD, 10));
        Plot.setTickLabelPaint(Color.lightGray);        
        Plot.setTickSize(5.0);
        Plot.setTickPaint(Color.lightGray);
        
        Plot.setValuePaint(Color.lightGray);        
        Plot.setValueFont(new Font("Dialog", Font.BOLD, 14));
        Plot.setUnits("\u00b0C");
        
        // The false argument means the chart has no legend.
        JFreeChart chart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, Plot, false);
        chartPanel = new ChartPanel(chart);
        
       return chartPanel;
    }

    // The mouse and chart events
    @Override
    public void chartMouseClicked(ChartMouseEvent event)
    {
    }

    @Override
    public void chartMouseMoved(ChartMouseEvent event)
    {
    }        
}
