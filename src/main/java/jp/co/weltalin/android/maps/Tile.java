/*
 * Holds one reusable map tile slot: its grid position, its layer, the bitmap shown in it, and a
 * snapshot of the request taken in start(). Tileset places the slot and start() copies its tile
 * ids, scale and type into the loadmap fields. When an image arrives, setMapImage compares that
 * snapshot with the slot's current values and marks the image disposed if they differ. The drawing
 * methods paint the bitmap only when it is unlocked, present and not disposed. Otherwise drawn()
 * may paint a placeholder. begin/end guard changes with an int flag polled every 10 ms.
 */
package jp.co.weltalin.android.maps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class Tile {
    public Bitmap mapimg =null;
    private Bitmap placeholder = null;
    public static int record_max = 30;
    public int x;
    public int y;
    /**
     * Copies of x and y made in start().
     */
    public int sv_x;
    public int sv_y;
    /**
     * The request snapshot from start(); setMapImage compares it with tile_x, tile_y and the
     * layer's scale and type.
     */
    public int loadmap_x;
    public int loadmap_y;
    public long loadmap_scale;
    public String loadmap_type ="";
    //タイルIDを置く場所
    public int tile_x;
    public int tile_y;
    /**
     * 0 means free and 1 means held; begin/end wait on it, while the drawing methods only test it
     * and set it without waiting.
     */
    private int lock;
    private int size;
    /**
     * While true, both drawing methods skip mapimg.
     */
    private boolean dispose_flag;
    private int m_record_no;
    public int layer = 4;
    private long m_time;
    public boolean savePos = false;
    private int m_error_code;
    private byte[] m_byte;
    private LayerInfo li;
    private Paint fill_paint = new Paint();  // 塗りつぶし色設定
    public boolean httpState =false;   //　http接続実行中判定
    private Rect src;
    private MapCtl mctl = null;
    public boolean first_request = false;   // 画像が一度以上タイルに設定されたかどうか

      /**
       * Unlike setMapImage, this skips the snapshot comparison, so it never flags the image as
       * disposed.
       */
      public void setMapImageNoCheck(Bitmap img) {
            begin();

            mapimg = img;

            first_request = true;
    end();

      }

    public Tile(Context mycontext,MapCtl mc)
    {
         String pa = mycontext.getPackageName();
            int backId = mycontext.getResources().getIdentifier("back", "drawable", pa);
       // If decoding fails, placeholder stays null.
       try{    //仮のタイル作成
        Resources r = mycontext.getResources();
        placeholder = BitmapFactory.decodeResource(r, backId);
    }catch(java.lang.IllegalArgumentException e){
    }
       this.mctl = mc;
    }

    /**
     * タイル情報の初期化
     * @param x サーバレコードX座標
     * @param y サーバレコードY座標
     * @param tx 取得中のサーバレコードX座標
     * @param ty 取得中のサーバレコードY座標
     * @param size タイルサイズ
     * @param rl レイヤー情報
     */
    public void Tileset(int x, int y, int tx, int ty, int size,LayerInfo rl){

        // The lock is reset directly without begin(); mapimg and first_request are left untouched,
        // so an earlier image stays until dispose() or a new image replaces it.
        lock = 0;
        this.x = x;
        this.y = y;
        li = rl;
        this.size = size;
        dispose_flag = false;
        m_record_no = 0;
        m_error_code = 0;
        m_byte = null;
        tile_x = tx;
        tile_y = ty;
    }

    public void updateBitmap()
    {
    }
    public LayerInfo getLayerInfo(){
        return li;
    }
    public void setRecordNo(int record_no){
        m_record_no = record_no;
    }
    public int getRecordNo(){
        return m_record_no;
    }
    public long getTime(){
        return m_time;
    }
    public int checkLock(){
        return lock;
    }
    public int getError(){
        return m_error_code;
    }
    public byte[] getByte(){
        return m_byte;
    }
    public void setByte(byte[] b){
        m_byte = b;
    }


    /**
     * Clears the image and also the dispose flag, so the slot can be drawn again once a new image
     * is set; first_request keeps its value.
     */
    public void dispose()
    {
        begin();
        m_error_code = 0;

        mapimg = null;
        dispose_flag = false;
        end();
    }
    /**
     * There is no timeout; if end() is never called, every later begin() waits forever, and
     * interruptions are swallowed.
     */
    private void begin()
    {
        while (lock == 1) {
            try {
                Thread.sleep(10);
            } catch(Exception e) {
            }
        }
    lock = 1;
    }
    private void end()
    {
      lock = 0;
    }
    /**
     * This takes no lock, because setMapImage calls it while already holding one; begin() here
     * would wait on itself.
     */
    public void setDispose()
    {
    m_error_code = 0;
    dispose_flag = true;
    }


    /**
     * Must run before the image for this request arrives, since setMapImage judges the image
     * against what is copied here.
     */
    public void start()
    {
        begin();
        m_error_code = 0;

        loadmap_x = tile_x;
        loadmap_y = tile_y;
        loadmap_scale =  li.scale;
        loadmap_type = li.type;
        sv_x = x;
        sv_y = y;
       end();
    }

    public boolean getDispose()
    {
        return dispose_flag;
    }

    /**
     * タイルの中心座標取得
     * @return Coordinate
     */
    public Coordinate getCenterCoordinate()
    {
        // 中心点
        double sz = size - 1;
        // floor and ceil pick the two middle pixels; with size 256 and x 2, sz is 255, x1 is
        // 512+127=639, x2 is 640, and cx is 639.5, the middle of pixels 512 to 767.
        final double x1 = x * size + Math.floor(sz / 2);
        final double y1 = y * size + Math.floor(sz / 2);
        final double x2 = x * size + Math.ceil(sz / 2);
        final double y2 = y * size + Math.ceil(sz / 2);
        double cx = (x1 + x2) / 2d;
        double cy = (y1 + y2) / 2d;

        return li.log2LatLon(new DoublePoint(cx, cy));
    }


    public void setMapImage(Bitmap img){

        begin();


        mapimg = img;  //画像が空の場合削除

            // The slot moved to other coordinates, scale or type since start(), so this image is
            // for a different tile and is flagged not to be drawn.
            if (loadmap_x != tile_x || loadmap_y != tile_y
                    || loadmap_scale != li.scale || !loadmap_type.equals(li.type)) {
                //　表示座標が一致しないので破棄
                setDispose();
            }
        // This is set even when the image was just flagged disposed, so drawn() will then fall
        // back to the placeholder.
        first_request = true;
      end();


    }
    public void draw(Canvas g, MapView pv) {
    }

    /**
     * Unlike drawn(), this ignores first_request; it returns false without drawing if the tile is
     * locked, has no image or is disposed, and alf is used as the paint alpha.
     */
    public boolean alfadrawn(Canvas g, float x, float y,int alf) {

      if(lock ==0 && mapimg != null && dispose_flag == false){
          lock = 1;
          fill_paint.setAlpha(alf);
          g.drawBitmap(mapimg,x,y,fill_paint);
          lock = 0;
          return true;
      } else {
          return false;
      }

    }

    /**
     * Before any image has been set, nothing is drawn. After that, a tile that cannot draw its
     * image gets the placeholder, but only while mctl.animeflg is 0.
     */
    public boolean drawn(Canvas g, float x, float y,int alf) {
      if(first_request){
        if(lock ==0 && mapimg != null && dispose_flag == false){
          lock = 1;
          fill_paint.setAlpha(alf);
          g.drawBitmap(mapimg,x,y,fill_paint);
          lock = 0;
          return true;
      } else {
              // A lock held by another caller stays held.
              int held = lock;
              lock = 1;
                if (mctl.animeflg == 0) {
                    g.drawBitmap(placeholder,x,y,fill_paint);
                }
              lock = held;
              return false;
          }
    }
      return false;
    }
}
