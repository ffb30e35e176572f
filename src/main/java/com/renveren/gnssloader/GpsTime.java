/*
 * Converts between calendar dates, Modified Julian Day numbers and GPS week/seconds-of-week,
 * writing results into caller-supplied arrays whose element 0 serves as an out parameter. Input
 * runs day_of_year, then ydhms_to_mjd, then mjd_to_gps. Output runs gps_to_mjd, then gps_to_ydhms
 * (with fmjd_to_hms for the time of day), then month_and_day. An MJD day number plus a fraction of
 * a day is the shared intermediate form.
 */
package com.renveren.gnssloader;

public class GpsTime {
    public static void gps_to_mjd(long gpsweek, double secofwk, long[] mjd, double[] lmjdintra)
    {
        long SECONDS_IN_DAY = 86400;
        long DAYS_IN_WEEK = 7;
        long GPS_TIME_EPOCH_MJD = 44244;
        // seconds to days factor
        double SECONDS_TO_DAYS = 1.157407407407407e-05;

        double epsilon = 1.1574074074074074e-09;
        long days = (long)(secofwk * SECONDS_TO_DAYS);
        // Whole days are split off and the remainder kept as a fraction of a day. For example,
        // secofwk 90000 gives days 1 and fraction 3600/86400 = 0.041667, and week 2000 then gives
        // mjd 2000*7 + 44244 + 1 = 58245.
        lmjdintra[0] = (secofwk - (double)(SECONDS_IN_DAY * days)) * SECONDS_TO_DAYS;
        mjd[0] = gpsweek * DAYS_IN_WEEK + GPS_TIME_EPOCH_MJD + days;
        // epsilon is 0.0001 s expressed in days. A fraction that rounding left within that
        // distance of 1.0 is rolled into the next day instead of appearing as 24:00:00.
        if( 1.0 - lmjdintra[0] < epsilon)
        {
            lmjdintra[0] = 0;
            mjd[0] += 1;
        }
    }
    public static void mjd_to_gps(long mjd, double lmjdintra, long[] gpsweek, double[] secofwk)
    {
        long DAYS_IN_WEEK = 7;
        long GPS_TIME_EPOCH_MJD = 44244;
        long SECONDS_IN_DAY = 86400;
        long ldelta_day = 0;
        ldelta_day = mjd - GPS_TIME_EPOCH_MJD;
        // Inverts gps_to_mjd: mjd 58245 with fraction 0.041667 gives delta 14001, week 2000 and 1
        // leftover day, so secofwk = 1.041667 * 86400 = 90000.
        gpsweek[0] = ldelta_day / DAYS_IN_WEEK;
        double m_tmpdays = ldelta_day - gpsweek[0]*DAYS_IN_WEEK;
        m_tmpdays += lmjdintra;
        secofwk[0] = m_tmpdays * (double)SECONDS_IN_DAY;
    }
    public static void ymdhms_to_gps(long yy, long mm, long dd, long hh, long mn, double ss, long[] pldGpsWeek, double[] pldGpsSecOfWeek)
    {
        long dd_year = day_of_year(yy, mm, dd);
        ydhms_to_gps(yy, dd_year, hh, mn, ss, pldGpsWeek, pldGpsSecOfWeek);
    }
    public static void gps_to_ymdhms(long gpsweek, double secofwk, long[] yy, long[] mm,
                                     long[] dd, long[] hh, long[] mn, double[] ss)
    {
        long[] dayofyear = new long[1];
        gps_to_ydhms( gpsweek, secofwk,yy,dayofyear, hh,mn,ss);
        month_and_day( yy[0],dayofyear[0], mm,dd);
    }
    public static void month_and_day(long year, long dayofyear, long[] mm, long[] dd)
    {
        int leapyear = 0;
        long yearday = dayofyear;

        long[][] lim = {{0,31,59,90,120,151,181,212,243,273,304,334,365},
                {0,31,60,91,121,152,182,213,244,274,305,335,366}};

        leapyear = (year % 4 == 0) ? 1 : 0;
        if (year == 2000)
            leapyear = 1;
        else if (year % 100 == 0)
            leapyear = 0;

        // first estimate of the zero-based month, corrected by the table below
        double month_tmp = ((double)yearday * 0.032);
        int month_int = (int)month_tmp;
        // 0.032 times the day number gives a first guess at the zero-based month, which this
        // comparison bumps up by one when needed. For 2004 day 61: 61*0.032 = 1.95 becomes 1, 61 >
        // lim[1][2] = 60, so the month is 3 and the day is 61 - 60 = 1.
        if (yearday - lim[leapyear][month_int + 1] > 0)
            month_int = month_int + 1;
        mm[0] = month_int + 1;
        dd[0] = yearday - lim[leapyear][month_int];
    }
    public static void gps_to_ydhms(long gpsweek, double secofwk, long[] year, long[] dayofyear, long[] hh, long[] mn, double[] ss)
    {
        long m_dayintra;
        long m_mult_400_year,m_n400_year,m_n400_yday,m_mult_400_yday,m_n100_year;
        long[] mjd = new long[1];
        double[] lmjdintra = new double[1];
        gps_to_mjd(gpsweek,secofwk,mjd,lmjdintra);
        m_dayintra = mjd[0];
        // After subtracting 15385, day 0 is day 1 of 1901 in this arithmetic. Time then splits
        // into 1461-day blocks of three 365-day years followed by one 366-day year.
        m_dayintra -= 15385;
        m_n400_year = (m_dayintra/ 1461);
        year[0] = m_n400_year * 4 + 1901;
        m_mult_400_yday = m_n400_year * 1461;
        m_n400_yday  = m_dayintra - m_mult_400_yday;
        m_n400_year = (m_n400_yday / 365);
        m_mult_400_year = m_n400_year * 365;
        // Only a block's last day (offset 1460) gives m_n100_year 1. That day would otherwise read
        // as day 1 of a fifth year; instead it becomes year +3, day 1460 - 1460 + 365 + 1 = 366.
        m_n100_year = (m_n400_yday / 1460);
        year[0] = year[0] + m_n400_year - m_n100_year;
        dayofyear[0]  = m_n400_yday - m_mult_400_year + m_n100_year * 365 + 1;
        fmjd_to_hms(lmjdintra[0],hh,mn,ss);
    }
    public static void fmjd_to_hms(double lmjdintra,long[] hh, long[] mn, double[] ss)
    {
        long m_lhsmn = (long)(lmjdintra * 24);
        hh[0] = m_lhsmn;
        m_lhsmn = (long)(lmjdintra * 1440);
        mn[0] = m_lhsmn - 60*hh[0];
        ss[0] = lmjdintra * 86400 - 3600*hh[0] - 60 * mn[0];
    }
    public static long day_of_year(long year, long month, long lday)
    {
        int leapyear = 0;

        long[][] lim = {{0,31,59,90,120,151,181,212,243,273,304,334}
                ,{0,31,60,91,121,152,182,213,244,274,305,335}};
        leapyear = (year %4 == 0) ? 1 : 0;
        if (year == 2000)
            leapyear = 1;
        else if (year % 100 == 0)
            leapyear = 0;
        // lim holds the days before each month, and month is 1-based. For example, 1 March 2004
        // gives lim[1][2] + 1 = 61.
        return(lim[leapyear][(int)(month-1)] + lday);
    }
    public static void ydhms_to_mjd(long yy, long dd, long hh, long nmin, double ss, long[] m_lDay, double[] lmjdfracper)
    {
        long m_result;
        long m_nyear;
        long m_ny4;

        m_ny4 = (yy-1)%4L;
        m_nyear = (yy - 1901)/4L;
        double m_hhmnss = hh * 3600L + 60L *nmin;
        m_hhmnss += ss;
        // seconds to days
        lmjdfracper[0] = m_hhmnss * 1.157407407407407e-05;
        // Mirrors gps_to_ydhms: for 2004 day 61, m_ny4 = 3 and m_nyear = 25, giving 25*1461 +
        // 15385 + 3*365 + 61 - 1 = 53065.
        m_result = m_nyear*1461L + 15385L + m_ny4*365L + dd - 1L;
        m_lDay[0] = m_result;
    }
    public static void ydhms_to_gps(long yy, long dd, long hh, long nmin, double ss, long[] pldGpsWeek, double[] pldGpsSecOfWeek)
    {
        long dayofyear = dd;
        long[] mjd = new long[1];
        double[] lmjdintra = new double[1];
        ydhms_to_mjd( yy, dayofyear, hh,nmin,ss,mjd,lmjdintra);
        mjd_to_gps(mjd[0],lmjdintra[0],pldGpsWeek, pldGpsSecOfWeek);
    }
}
