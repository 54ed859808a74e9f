/*
 * Draws a monster's status panel on an Android Canvas: a segmented HP gauge, a half-height SP
 * gauge, a gain bar, a bitmap-font text line and a grid of fourteen image slots. It also scores
 * slot contents for a bonus, tints and loads effect bitmaps, and sleeps or draws random numbers
 * for the caller. Every position is given in logical pixels and multiplied by the scale set in
 * configure, so configure must run before any drawing. The damage and recovery panels call
 * drawGauge several times in a fixed mode order, and lastSegment carries state from one call to
 * the next.
 */
package jp.fentavio.aimonsters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.Random;

public class GaugeDrawer {
    /**
     * Factor from logical to device pixels, applied to coordinates by scale(int) and to bitmaps by
     * drawBitmap and drawBitmapRegion.
     */
    float scale;
    Bitmap fontBitmap;
    Bitmap frameBitmap;
    /**
     * HP segment index written by gauge modes 1, 4 and 7 and read by modes 2, 3, 5 and 8; only
     * valid within one panel's call sequence.
     */
    int lastSegment;
    ActionTable actionTable = new ActionTable();
    Random random = new Random();

    /**
     * Each image id from 14 to 20 adds its weight once, however many of the first 14 slots hold
     * it. For example, slots holding 14, 14 and 17 give 5 + 40 = 45, and all seven ids give 145.
     * The array needs at least 14 entries.
     */
    int calcBonus(int[] currentImages) {
        boolean bStrBonus = false;
        boolean bMSTBonus = false;
        boolean bDEXBonus = false;
        boolean bVITBonus = false;
        boolean bAGIBonus = false;
        boolean bINTBonus = false;
        boolean bLUKBonus = false;
        int iBonus;
        for (int y = 0; y < 14; y++){
            if (currentImages[y]==14) bStrBonus=true;
            if (currentImages[y]==15) bVITBonus=true;
            if (currentImages[y]==16) bAGIBonus=true;
            if (currentImages[y]==17) bDEXBonus=true;
            if (currentImages[y]==18) bLUKBonus=true;
            if (currentImages[y]==19) bMSTBonus=true;
            if (currentImages[y]==20) bINTBonus=true;
        }
        if (bStrBonus) iBonus=5; else iBonus=0;
        if (bVITBonus) iBonus=iBonus+10;
        if (bAGIBonus) iBonus=iBonus+20;
        if (bDEXBonus) iBonus=iBonus+40;
        if (bLUKBonus) iBonus=iBonus+10;
        if (bMSTBonus) iBonus=iBonus+20;
        if (bINTBonus) iBonus=iBonus+40;
        return iBonus;
    }

    /**
     * Finds the drawable by its built name, so effect 3 looks up the resource named effect3.
     */
    Bitmap loadEffect(int effect, Context myContext){
        Resources res = myContext.getResources();
        String file = "effect" + Integer.toString(effect);
        return BitmapFactory.decodeResource(res, res.getIdentifier(file, "drawable", myContext.getPackageName()) );
    }

    /**
     * The pixel at (0,0) counts as background. Every pixel whose colour differs from it exactly is
     * replaced by the given colour, which yields a flat silhouette on a mutable ARGB_8888 copy.
     */
    Bitmap tint(Bitmap srcBmp,int red) {
        Bitmap destBmp;
        destBmp = srcBmp.copy(Bitmap.Config.ARGB_8888,true);
        int bmpWidth = destBmp.getWidth();
        int bmpHeight = destBmp.getHeight();
        int[] dwColorArray = new int[bmpWidth * bmpHeight];
        int bkColor = destBmp.getPixel(0, 0);
        destBmp.getPixels(dwColorArray, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);
        for (int y = 0; y < bmpHeight; y++) {
            for (int x = 0; x < bmpWidth; x++) {
                if (dwColorArray[y * bmpWidth + x] == bkColor) {
                    continue;
                }
                dwColorArray[y * bmpWidth + x] = red;
            }
        }
        destBmp.setPixels(dwColorArray, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);
        return destBmp;
    }

    public void configure(float scale,Bitmap fontBitmap,Bitmap frameBitmap){
        this.scale=scale;
        this.fontBitmap=fontBitmap;
        this.frameBitmap=frameBitmap;
    }

    /**
     * Blocks the calling thread. An interrupt ends the sleep early and the exception is discarded.
     */
    public void pause(int pauseTime){
        try {Thread.sleep(pauseTime);} catch (InterruptedException ie) {}
    }

    /**
     * Recovery sequence: mode 4 draws the old value's full lower segment and records it, mode 5
     * adds the new value's lower segment if it differs, modes 6 and 7 draw the old and new partial
     * segments, and mode 8 redraws the old partial opaque only if the new value ends in the same
     * segment. Alpha 25*grade+5 fades in from 5 at grade 0 to 255 at grade 10.
     */
    void drawRecoveryPanel(int x,int y,int curHP,int curSP,int maxHP,int maxSP,int oldHP,int oldSP,int hpGain,int spGain,int grade,Canvas canvas,Paint paint){
        drawBitmap(frameBitmap,x,y,canvas,paint);
        drawGauge(4,x,y,oldHP,maxHP,255,canvas,paint);
        drawGauge(5,x,y,curHP,maxHP,25*grade+5,canvas,paint);
        // A rise of more than 260 HP (130 pixels, one whole segment) fades the old partial out
        // with the grade; smaller rises keep it opaque.
        if (curHP-oldHP>260) drawGauge(6,x,y,oldHP,maxHP,250-25*grade,canvas,paint); else drawGauge(6,x,y,oldHP,maxHP,255,canvas,paint);
        drawGauge(7,x,y,curHP,maxHP,25*grade+5,canvas,paint);
        drawGauge(8,x,y,oldHP,maxHP,255,canvas,paint);
        drawHalfGauge(4,x,y,curSP,maxSP,25*grade+5,canvas,paint);
        drawHalfGauge(5,x,y,oldSP,maxSP,255,canvas,paint);
        drawHalfGauge(6,x,y,curSP,maxSP,25*grade+5,canvas,paint);
        drawHalfGauge(7,x,y,oldSP,maxSP,255,canvas,paint);
        drawBar(x,y,hpGain,25*grade+5,canvas,paint);
        drawBar(x,y,spGain,255,canvas,paint);
    }

    /**
     * Static panel with no animation: opaque HP and SP gauges plus the gain bar.
     */
    void drawPanelRow(int x,int y,int curHP,int curSP,int maxHP,int maxSP,int gain,Canvas canvas,Paint paint){
        drawBitmap(frameBitmap,x,y,canvas,paint);
        drawGauge(0,x,y,curHP,maxHP,255,canvas,paint);
        drawHalfGauge(0,x,y,curSP,maxSP,255,canvas,paint);
        drawBar(x,y,gain,255,canvas,paint);
    }

    /**
     * HP is halved into pixels and laid out in bands of 130 pixels, each band with a brighter
     * green from colorOf(0..4). The band below the current one is drawn full width and the current
     * band is drawn partially on top. For example, curHP 600 gives iExp 300, so prevSpace 1,
     * curSpace 2 and a 40-pixel partial. Above 1300 HP (650 pixels) none of the ranges match, and
     * the defaults give one empty band 0.
     */
    void drawGauge(int mode,int x,int y,int curHP,int iRedLine,int iAlpha,Canvas canvas,Paint paint){

        int iSegmentGainX = 0;
        int iExp = curHP/2;
        // Any nonzero HP shows at least one pixel even when halving rounds it to zero.
        if (iExp==0&&curHP!=0) iExp=1;
        int iMaximum=iRedLine/2;
        // prevSpace: fully filled segment drawn underneath, curSpace: segment being filled
        int prevSpace = 0;
        int curSpace = 0;

        if (iExp<=130) {
            prevSpace=-1;
            curSpace=0;
            iSegmentGainX=iExp;
        }
        if ((iExp>130) && (iExp<=260)) {
            prevSpace=0;
            curSpace=1;
            iSegmentGainX=iExp-130;
        }
        if ((iExp>260) && (iExp<=390)) {
            prevSpace=1;
            curSpace=2;
            iSegmentGainX=iExp-260;
        }
        if ((iExp>390) && (iExp<=520)) {
            prevSpace=2;
            curSpace=3;
            iSegmentGainX=iExp-390;
        }
        if ((iExp>520) && (iExp<=650)) {
            curSpace=4;
            prevSpace=3;
            iSegmentGainX=iExp-520;
        }
        if (mode==0) {
            if (prevSpace>-1) {
                paint.setColor(colorOf(prevSpace));
                paint.setAlpha(255);
                canvas.drawRect(scale(x+26),scale(y+3),scale(x+26+130),scale(y+3+8),paint);
            }
            paint.setColor(colorOf(curSpace));
            paint.setAlpha(255);
            canvas.drawRect(scale(x+26),scale(y+3),scale(x+26+iSegmentGainX),scale(y+3+8),paint);
        }

        // First step of the damage sequence: draws the new value's full lower band and records
        // which band that was, for modes 2 and 3.
        if (mode==1) {
            if (prevSpace>-1) {
                paint.setColor(colorOf(prevSpace));
                paint.setAlpha(255);
                canvas.drawRect(scale(x+26),scale(y+3),scale(x+26+130),scale(y+3+8),paint);
            }
            lastSegment=prevSpace;
        }

        if (mode==2) {
            // The old value sits in the recorded band or has none below it, so only its partial is
            // drawn. Otherwise it lies in a higher band, and that band's full lower segment is
            // drawn too.
            if (((lastSegment==prevSpace)&&(iExp>=(prevSpace+1)*130))||(prevSpace==-1)) {
                paint.setColor(colorOf(curSpace));
                paint.setAlpha(iAlpha);
                canvas.drawRect(scale(x+26),scale(y+3),scale(x+26+iSegmentGainX),scale(y+3+8),paint);
            } else {
                paint.setColor(colorOf(prevSpace));
                paint.setAlpha(iAlpha);
                canvas.drawRect(scale(x+26),scale(y+3),scale(x+26+130),scale(y+3+8),paint);

                paint.setColor(colorOf(curSpace));
                paint.setAlpha(iAlpha);
                canvas.drawRect(scale(x+26),scale(y+3),scale(x+26+iSegmentGainX),scale(y+3+8),paint);
            }
        }

        // Restores the new value's partial opaque over the faded old value, but only when both
        // fall in the same band.
        if (mode==3) {
            if (((lastSegment==prevSpace)&&(iExp>=(prevSpace+1)*130))||(prevSpace==-1)) {
                paint.setColor(colorOf(curSpace));
                paint.setAlpha(255);
                canvas.drawRect(scale(x+26),scale(y+3),scale(x+26+iSegmentGainX),scale(y+3+8),paint);
            }
        }

        if (mode==4) {
            if (prevSpace>-1) {
                paint.setColor(colorOf(prevSpace));
                paint.setAlpha(255);
                canvas.drawRect(scale(x+26),scale(y+3),scale(x+26+130),scale(y+3+8),paint);
            }
            lastSegment=prevSpace;
        }

        // Draws the lower band only when it differs from the one mode 4 recorded, so an unchanged
        // band is not painted twice.
        if (mode==5) {
            if (prevSpace>-1) {
                if (lastSegment!=prevSpace) {
                    paint.setColor(colorOf(prevSpace));
                    paint.setAlpha(iAlpha);
                    canvas.drawRect(scale(x + 26), scale(y + 3), scale(x + 26 + 130), scale(y + 3 + 8), paint);
                }
            }
        }

        if (mode==6) {
            paint.setColor(colorOf(curSpace));
            paint.setAlpha(iAlpha);
            canvas.drawRect(scale(x + 26), scale(y + 3), scale(x + 26 + iSegmentGainX), scale(y + 3 + 8), paint);
        }

        if (mode==7) {
            paint.setColor(colorOf(curSpace));
            paint.setAlpha(iAlpha);
            canvas.drawRect(scale(x + 26), scale(y + 3), scale(x + 26 + iSegmentGainX), scale(y + 3 + 8), paint);
            // Records the band the partial was drawn in so that mode 8 can compare against it.
            lastSegment=curSpace;
        }

        if (mode==8) if (lastSegment==curSpace) {
            paint.setColor(colorOf(curSpace));
            paint.setAlpha(255);
            canvas.drawRect(scale(x + 26), scale(y + 3), scale(x + 26 + iSegmentGainX), scale(y + 3 + 8), paint);
        }


        // The maximum's position within its own band. For example, maxHP 500 gives 250 - 130 =
        // 120, and maxHP 520 gives 0, which maps to 130 so the line sits at the band's right end
        // instead of its left.
        int iRedLineX = iMaximum-(iMaximum/130)*130;
        if (iRedLineX==0) iRedLineX=130;
        // setColor also resets the alpha to the colour's opaque value, so the line ignores any
        // earlier fade.
        paint.setColor(Color.BLACK);
        canvas.drawLine(scale(x+26+iRedLineX),scale(y+3),scale(iRedLineX+x+26),scale(y+3+8),paint);//レッドライン
        paint.setAlpha(255);


    }

    /**
     * The gain bar is 130 pixels wide at a gain of 100 (gain 50 gives 65), so gain reads as a
     * percentage. It sits at y+29, below both gauges.
     */
    void drawBar(int x,int y,int curGain,int iAlpha,Canvas canvas,Paint paint){
        paint.setColor(colorOf(7));
        paint.setAlpha(iAlpha);
        canvas.drawRect(scale(x+26),scale(y+29),scale((int)(curGain*1.3f)+x+26),scale(y+29+8),paint);
        paint.setAlpha(255);
    }

    /**
     * Crops before scaling, so the source rectangle is in unscaled bitmap pixels and only the
     * target position is scaled. It draws with no Paint, so alpha settings are not applied.
     */
    public void drawBitmapRegion(Bitmap src, int x, int y, int srcX, int srcY, int srcWidth, int srcHeight,Canvas canvas){
        int width;
        int height;
        Matrix mtx = new Matrix();
        Bitmap part = Bitmap.createBitmap(src,srcX, srcY, srcWidth,srcHeight);
        width=part.getWidth();
        height=part.getHeight();
        mtx.postScale(scale,scale);
        Bitmap scaled = Bitmap.createBitmap(part,0,0,width,height,mtx,true);
        canvas.drawBitmap(scaled,scale(x),scale(y),null);
    }

    /**
     * Resizes to width by height first. drawBitmap then multiplies by scale again, so the final
     * size is width*scale by height*scale. Filtering is on only when scale is 1.
     */
    public void drawScaledBitmap(Bitmap src,int x,int y, int width, int height,Canvas canvas,Paint paint){
        int originalWidth = src.getWidth();
        int originalHeight = src.getHeight();
        Matrix mtx = new Matrix();
        boolean isAA = false; // アンチエイリアス
        if (scale == 1){
            isAA = true;
        }
        float scaleWidth = ((float) width) / originalWidth;
        float scaleHeight = ((float) height) / originalHeight;
        mtx.postScale(scaleWidth, scaleHeight);
        Bitmap bmp = Bitmap.createBitmap(src, 0, 0, originalWidth, originalHeight, mtx, isAA);
        drawBitmap(bmp,x,y,canvas,paint);
    }


    public void drawBitmap(Bitmap src,int x,int y,Canvas canvas,Paint paint){
        int width;
        int height;
        Matrix mtx = new Matrix();
        width=src.getWidth();
        height=src.getHeight();
        mtx.postScale(scale,scale);
        Bitmap scaled = Bitmap.createBitmap(src,0,0,width,height,mtx,true);
        canvas.drawBitmap(scaled,scale(x),scale(y),paint);
    }

    /**
     * Each character is looked up in the glyph string. The 26 letters come from row 0 of the font
     * sheet and the rest from row 1, each glyph 16 by 17. For example, C is at source x 32 in row
     * 0, and 1 is at source x 0 in row 1. Characters not found, including lowercase, draw nothing
     * but still take a 16-pixel column.
     */
    public void drawText(String text,int x,int y,Canvas canvas){
        int index;
        int textlen = text.length();
        for (int pos = 0; pos < textlen; pos++) {
            String mytxt = text.substring(pos, pos + 1);
            String myfont = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890!?/%()&:.,'-=+> ";
            index = myfont.indexOf(mytxt);
            if (index >= 0 && index < 26)
                drawBitmapRegion(fontBitmap,x+(pos*16),y,index*16,0,16,17,canvas);
            if (index > 25)
                drawBitmapRegion(fontBitmap,x+(pos*16),y,(index-26)*16,17,16,17,canvas);

        }
    }	//テキスト表示、左から右順の描画です。

    /**
     * Ids 1 to 99 draw that image, and ids above 100 draw image id-100 under a translucent blue 40
     * by 40 overlay. Ids 0, 100 and negatives leave the slot empty. Positions come from
     * ActionTable per slot index.
     */
    void drawSlots(int[] currentImages,Bitmap[] image,Canvas canvas,Paint paint){
        for (int y = 0;  y < 14; y++) {
            if (currentImages[y] > 0 && currentImages[y] < 100) drawBitmap(image[currentImages[y]],actionTable.getSlotX(y),actionTable.getSlotY(y),canvas,paint);
            if (currentImages[y] > 100){
                drawBitmap(image[currentImages[y]-100],actionTable.getSlotX(y),actionTable.getSlotY(y),canvas,paint);
                paint.setARGB(200,127,191,255);
                canvas.drawRect(scale(actionTable.getSlotX(y)),scale(actionTable.getSlotY(y)),scale(actionTable.getSlotX(y))+scale(40),scale(actionTable.getSlotY(y))+scale(40),paint);
                paint.setAlpha(255);
            }
        }
    }



    /**
     * range must be positive, as Random.nextInt requires. The result is from 0 to range-1.
     */
    public int nextRandom(int range){
        return random.nextInt(range);
    }

    /**
     * Damage sequence: mode 1 draws the new value's lower band, mode 2 draws the old value faded
     * by 250-25*grade (250 at grade 0, 0 at grade 10), and mode 3 puts the new value back on top
     * opaque. SP follows the same pattern.
     */
    void drawDamagePanel(int x,int y,int curHP,int curSP,int maxHP,int maxSP,int oldHP,int oldSP,int hpGain,int spGain,int grade,Canvas canvas,Paint paint){
        drawBitmap(frameBitmap,x,y,canvas,paint);
        drawGauge(1,x,y,curHP,maxHP,255,canvas,paint);
        drawGauge(2,x,y,oldHP,maxHP,250-25*grade,canvas,paint);
        drawGauge(3,x,y,curHP,maxHP,255,canvas,paint);
        drawHalfGauge(1,x,y,curSP,maxSP,255,canvas,paint);
        drawHalfGauge(2,x,y,oldSP,maxSP,250-25*grade,canvas,paint);
        drawHalfGauge(3,x,y,curSP,maxSP,255,canvas,paint);
        drawBar(x,y,spGain,250-25*grade,canvas,paint);
        drawBar(x,y,hpGain,255,canvas,paint);
    }


    /**
     * SP is halved like HP but not split into bands. The part up to the maximum is drawn in
     * colorOf(5), and any excess is drawn again from the left edge in colorOf(6). For example,
     * maxSP 200 and curSP 260 give a 100-pixel base and a 30-pixel overflow. Modes choose which
     * layers are drawn and whether the given alpha or 255 is used.
     */
    void drawHalfGauge(int mode,int x,int y,int curHP,int iRedLine,int iAlpha,Canvas canvas,Paint paint){
        int iExp = curHP/2;
        if (iExp==0&&curHP!=0) iExp=1;
        int iMaximum=iRedLine/2;
        if (mode==0) {
            if(iExp>iMaximum) {
                paint.setColor(colorOf(5));
                paint.setAlpha(255);
                canvas.drawRect(scale(x+26),scale(y+16),scale(x+26+iMaximum),scale(y+16+8),paint);
                paint.setColor(colorOf(6));
                paint.setAlpha(255);
                canvas.drawRect(scale(x+26),scale(y+16),scale(x+26+iExp-iMaximum),scale(y+16+8),paint);
            } else {
                paint.setColor(colorOf(5));
                paint.setAlpha(255);
                canvas.drawRect(scale(x+26),scale(y+16),scale(x+26+iExp),scale(y+16+8),paint);
            }
        }
        if (mode==1){
            if(iExp>iMaximum) {
                paint.setColor(colorOf(5));
                paint.setAlpha(255);
                canvas.drawRect(scale(x+26),scale(y+16),scale(x+26+iMaximum),scale(y+16+8),paint);
            }
        }
        if (mode==2) {
            if(iExp>iMaximum) {
                paint.setColor(colorOf(5));
                paint.setAlpha(iAlpha);
                canvas.drawRect(scale(x+26),scale(y+16),scale(x+26+iMaximum),scale(y+16+8),paint);
                paint.setColor(colorOf(6));
                paint.setAlpha(iAlpha);
                canvas.drawRect(scale(x+26),scale(y+16),scale(x+26+iExp-iMaximum),scale(y+16+8),paint);
            } else {
                paint.setColor(colorOf(5));
                paint.setAlpha(iAlpha);
                canvas.drawRect(scale(x+26),scale(y+16),scale(x+26+iExp),scale(y+16+8),paint);
            }
        }
        if (mode==3) {
            if(iExp>iMaximum) {
                paint.setColor(colorOf(6));
                paint.setAlpha(255);
                canvas.drawRect(scale(x+26),scale(y+16),scale(x+26+iExp-iMaximum),scale(y+16+8),paint);
            } else {
                paint.setColor(colorOf(5));
                paint.setAlpha(255);
                canvas.drawRect(scale(x+26),scale(y+16),scale(x+26+iExp),scale(y+16+8),paint);
            }
        }
        if (mode==4) {
            if(iExp>iMaximum) {
                paint.setColor(colorOf(5));
                paint.setAlpha(iAlpha);
                canvas.drawRect(scale(x+26),scale(y+16),scale(x+26+iMaximum),scale(y+16+8),paint);
            } else {
                paint.setColor(colorOf(5));
                paint.setAlpha(iAlpha);
                canvas.drawRect(scale(x+26),scale(y+16),scale(x+26+iExp),scale(y+16+8),paint);
            }
        }
        if (mode==5) {
            if(iExp>iMaximum) {
                paint.setColor(colorOf(5));
                paint.setAlpha(255);
                canvas.drawRect(scale(x+26),scale(y+16),scale(x+26+iMaximum),scale(y+16+8),paint);
                paint.setColor(colorOf(6));
                paint.setAlpha(255);
                canvas.drawRect(scale(x+26),scale(y+16),scale(x+26+iExp-iMaximum),scale(y+16+8),paint);
            } else {
                paint.setColor(colorOf(5));
                paint.setAlpha(255);
                canvas.drawRect(scale(x+26),scale(y+16),scale(x+26+iExp),scale(y+16+8),paint);
            }
        }
        if (mode==6) {
            if(iExp>iMaximum) {
                paint.setColor(colorOf(6));
                paint.setAlpha(iAlpha);
                canvas.drawRect(scale(x+26),scale(y+16),scale(x+26+iExp-iMaximum),scale(y+16+8),paint);
            }
        }
        if (mode==7) {
            if(iExp>iMaximum) {
                paint.setColor(colorOf(6));
                paint.setAlpha(255);
                canvas.drawRect(scale(x+26),scale(y+16),scale(x+26+iExp-iMaximum),scale(y+16+8),paint);
            }
        }
        paint.setColor(Color.BLACK);
        // Unlike the HP gauge, the line is at the full maximum, not reduced into a band.
        canvas.drawLine(scale(x+26+iMaximum),scale(y+16),scale(x+26+iMaximum),scale(y+16+8),paint);//レッドライン
        paint.setAlpha(255);

    }


    /**
     * Index 0 to 4 are the HP band greens, 5 and 6 are the SP base and overflow colours, and 7 is
     * the gain bar. An index outside 0 to 12 throws ArrayIndexOutOfBoundsException.
     */
    public int colorOf(int which){
        int[] colors = {Color.rgb(0,120,0), Color.rgb(0,150,0), Color.rgb(0,180,00), Color.rgb(0,210,0), Color.rgb(0,255,0),
                Color.rgb(255,38,0), Color.rgb(255,164,0),
                Color.rgb(63,159,255), Color.rgb(192,0,0), Color.rgb(224,224,0), Color.rgb(127,191,255), Color.rgb(64,64,64),Color.rgb(230, 230, 230) };
        return colors[which];
    }
    /**
     * The cast truncates toward zero, so fractional scales can shift edges by up to one device
     * pixel.
     */
    int scale(int pixel){
        return (int)(pixel * scale);
    }
}
