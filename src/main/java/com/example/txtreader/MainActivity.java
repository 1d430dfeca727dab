/*
 * Runs the main library screen. One RecyclerView lists book groups, with an expanded group's books
 * right under it, followed by ungrouped books. The screen scans storage for .txt files into the
 * content provider and reacts to results from the reading, import, picker and settings screens.
 * onCreate binds the views and builds the list through setupRecycler, and it starts background
 * threads that remove stale records and scan for new files. A scan queues inserts in
 * pendingOperations and flushes them in batches. The items list is shared with BookAdapter and
 * DragCallback, which edit it in place and then notify the adapter, so each list change needs a
 * matching adapter notification.
 */
package com.example.txtreader;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.txtreader.data.BookDao;
import com.example.txtreader.data.ClipboardUtil;
import com.example.txtreader.data.DayNightMode;
import com.example.txtreader.data.DisplayUtil;
import com.example.txtreader.data.FileNameUtil;
import com.example.txtreader.data.FolderDao;
import com.example.txtreader.data.Logger;
import com.example.txtreader.data.PermissionHelper;
import com.example.txtreader.data.StorageUtil;
import com.example.txtreader.model.AppManager;
import com.example.txtreader.model.BookGroup;
import com.example.txtreader.model.TxtInfo;
import com.example.txtreader.model.TxtReaderContentProvider;
import com.example.txtreader.ui.ItemClickListener;
import com.example.txtreader.ui.LoadingDialog;
import com.example.txtreader.ui.SlidingButtonView;
import com.example.txtreader.ui.StatusBarUtils;

import java.io.File;
import java.io.FileFilter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class MainActivity
   extends BoboboAy
   implements AppBarLayout.OnOffsetChangedListener, View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener,
   ViewTreeObserver.OnGlobalLayoutListener {

  private Toolbar           toolbar;
  private DrawerLayout      drawerLayout;
  private NavigationView    navigationView;
  private ImageButton       menuButton;
  private ImageView         topImage;
  private EditText          searchEdit;
  private TextView          cancelText;
  private AppBarLayout      appBar;
  private RecyclerView      recyclerView;
  /**
   * Holds BookGroup and TxtInfo objects. loadBooks puts groups first. Adapter positions are
   * indices into this list.
   */
  List<Object>              items;
  private FloatingActionButton addButton;
  /**
   * True only on the first launch recorded in prefs. It makes scanFile insert without checking for
   * an existing row, and the first scan thread clears it when done.
   */
  private boolean           firstTimeOpen = false;
  private SharedPreferences prefs;
  Context                   context;
  private int               screenWidth;
  /**
   * Set for the first-launch scan and cleared by scanBooks after each storage root directory.
   * While it is set, the import dialog refuses to open another import screen.
   */
  public static boolean     importing     = false;
  /**
   * Set around each scanBooks call; the add button's long press starts a rescan only while it is
   * false.
   */
  public static boolean     scanning      = false;
  /**
   * The request code decides the follow-up in onRequestPermissionsResult: 100 (from onCreate) only
   * scans, and 101 (from the add button) scans and then opens the import dialog.
   */
  private final int         readPermissionCode  = 100;
  private boolean           hasPermission  = false;
  private final int         storagePermissionCode = 101;
  /**
   * False until the first window focus loads the picture. It also limits the "picture too small"
   * toast to later loads.
   */
  private boolean           topPictureLoaded  = false;
  Boolean                   nightMode;
  private String            versionName;
  private Bitmap            topBitmap;
  /**
   * Null means the bundled drawable is used as the top picture.
   */
  private String            picturePath;
  private Vibrator          vibrator;
  private float             downX, downY;
  /**
   * Previous pointer position, used by onTouch to move the search field by the delta between move
   * events.
   */
  private float             lastX, lastY;
  ContentResolver           resolver;
  
  /**
   * Returns false, so the tapped item is not shown as selected.
   */
  private NavigationView.OnNavigationItemSelectedListener navListener = new NavigationView.OnNavigationItemSelectedListener()
  {
    @Override public boolean onNavigationItemSelected (MenuItem item)
    {
      switch (item.getItemId())
      {
        case R.id.fr:
          new AlertDialog.Builder (context, nightMode? android.R.style.Theme_Holo_Dialog_NoActionBar:
              android.R.style.Theme_Holo_Light_Dialog_NoActionBar)
              .setMessage(R.string.a1)
              .setPositiveButton(R.string.cl, null)
              .create().show();
          break;
        case R.id.fs:
          Logger.debug("MainActivity", "thumb clicked");
          try
          {
            // Without a handling activity, a toast replaces the crash that startActivity would
            // otherwise cause.
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
          } catch (ActivityNotFoundException e)
          {
            Toast.makeText (context, R.string.d7, Toast.LENGTH_LONG).show();
          }
          break;
        case R.id.ft:
          Logger.debug("MainActivity", "feedback clicked");
          // The address is copied to the clipboard before the mail app is tried, so it remains
          // available when no mail app exists.
          String feedbackAddress = getResources().getString(R.string.d5);
          Toast.makeText (context, R.string.ay, Toast.LENGTH_LONG).show();
          ClipboardUtil.copyToClipboard(feedbackAddress, context);
          try
          {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:" + feedbackAddress));
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.bw));
            startActivity(intent);
          } catch (ActivityNotFoundException e)
          {
            Toast.makeText (context, R.string.d7, Toast.LENGTH_LONG).show();
          }
          break;
        case R.id.fu:
          ClipboardUtil.copyToClipboard("feedback@mail.example", context);
          Toast.makeText (context, R.string.b0, Toast.LENGTH_SHORT).show();
          break;
        case R.id.fv:
          Intent settingIntent = new Intent(context, BookSettingActivity.class);
          // Request code 5; onActivityResult reloads the list and applies the picture switch only
          // when the result is RESULT_OK.
          startActivityForResult(settingIntent, 5);
          break;
        case R.id.fw:
          //切换日夜模式，记录切换日期
          getSharedPreferences("reader_settings", MODE_PRIVATE).edit()
              .putInt("time_mode", !nightMode ? 2 : 1)
              .putInt("last_time_mode_change_date", Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
              .commit();
          recreate();
          break;
        default:
          break;
      }
      return false;
    }
  };
  
  private View.OnLongClickListener longClickListener =
      new View.OnLongClickListener () 
  {

          @Override public boolean onLongClick (View view)
          {
            // The flag blocks a second rescan while one is running. Records of missing files are
            // removed before the scan, and the completion toast is posted to the UI thread because
            // this code runs on a worker.
            if (!scanning)
            {
              scanning = true;
              Toast.makeText (context, R.string.f2, Toast.LENGTH_SHORT).show();
              AsyncTask.execute (new Runnable()
              {
                public void run()
                {
                  removeMissingBooks();//先清除文件已不存在的书籍的记录
                  scanBooks();
                  scanning = false;
                  runOnUiThread (new Runnable()
                  {
                    public void run()
                    {
                      Toast.makeText (context, R.string.f1,
                          Toast.LENGTH_SHORT).show();
                    }
                  });
                }
              });
            }
            return true;
          }
  };
  /**
   * Layout position of the last opened book; the result of request 2 uses it to find the row to
   * replace or move.
   */
  private int               clickedPosition;
  BookAdapter               adapter;
  /**
   * When false, the next onPause skips saving the top text and picture path, then sets it back to
   * true.
   */
  private boolean           skipPauseSave = true;
  /**
   * Created at field initialization; DragCallback only stores the activity here and reads items,
   * adapter and resolver later, during drags.
   */
  ItemTouchHelper itemTouchHelper =
      new ItemTouchHelper(new DragCallback(this));
  /**
   * Replaced by each scanBooks call; addBookRecord appends to it and flushes it at 400 operations.
   */
  private ArrayList<ContentProviderOperation> pendingOperations;


  @Override protected void onCreate (Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    boolean recreate = false;
    if (savedInstanceState != null)
    {
      // onSaveInstanceState always stores true, so any restored state means a recreate, and the
      // cleanup and scan are skipped.
      recreate = savedInstanceState.getBoolean("recreate");
    }
    // The theme must be set before setContentView to affect the inflated views.
    nightMode = DayNightMode.isNightTime(this);
    if (nightMode)
    {
      setTheme(R.style.dt);
    } else
    {
      setTheme(R.style.dr);
    }
    setContentView(R.layout.a1);
    StatusBarUtils.setStatusBarColor(this);
    context = MainActivity.this;
    screenWidth = DisplayUtil.getScreenWidth(this);
    vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    PackageManager packageManager = getPackageManager();
    try
    {
      versionName =
          packageManager.getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName;
    } catch (PackageManager.NameNotFoundException e)
    {
      e.printStackTrace();
      versionName = "1.0";
    }
    resolver = getContentResolver();

    prefs = getSharedPreferences("main_top_pref", MODE_PRIVATE);
    // The flag is cleared at once, so only this launch counts as the first.
    if (prefs.getBoolean("if_first_time_open", true))
    {
      firstTimeOpen = true;
      prefs.edit().putBoolean ("if_first_time_open", false).apply();
    }

    //检测存储读写权限
    boolean hasReadPermission = true;
    // Below API 23 permissions are granted at install, so true is kept.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      hasReadPermission =
          PermissionHelper.requestPermissions(this, new String[] {
                      Manifest.permission.READ_EXTERNAL_STORAGE,
                      Manifest.permission.WRITE_EXTERNAL_STORAGE
                  }, R.string.dh,
              readPermissionCode);
    }
    hasPermission = hasReadPermission;

    //第一次打开或重新创建Activity时无需检测txt文件，进入App立即清理不存在的txt文件记录
    if (!recreate && !firstTimeOpen && hasPermission)
    {
      if (System.currentTimeMillis() - prefs.getLong("bookchange_service_start_time",
          0) > 24*60*60*1000
          || prefs.getInt ("last_version", 0) < 30)
      {
        new Thread (new Runnable()
        {
          public void run()
          {
            cleanInvalidEntries();
          }
        }).start();
      }
    }
    //扫描新的txt文件并入库
    if (!recreate && hasPermission)
    {
      // Marks an import in progress so the import dialog refuses to start during the first full
      // scan.
      if (firstTimeOpen)
      {
        importing = true;
      }

      new Thread (new Runnable()
      {
        public void run()
        {
          scanning = true;
          scanBooks();
          scanning = false;
          firstTimeOpen = false;
        }
      }).start();
    }

    // Written on every onCreate, including recreates, so the 24-hour check measures from the last
    // creation.
    prefs.edit().putLong("bookchange_service_start_time", System.currentTimeMillis()).apply();

    // The order matters: bindViews finds the views the other two use, and setupToolbar calls
    // setupRecycler, which needs recyclerView.
    bindViews();
    setupListeners();
    setupToolbar();

    boolean readingPageFirst = getSharedPreferences("reader_settings", MODE_PRIVATE).getBoolean ("reading_page_first", false);
    // items is filled by setupRecycler above. With reading_page_first set and a non-empty list,
    // the next onPause does not save.
    if (readingPageFirst && items != null && items.size() > 0)
    {
      skipPauseSave = false;
    }
  }


  private void setupToolbar()
  {
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setTitle("");
    setupRecycler();
    String mainTopText = prefs.getString("main_top_text", null);
    if (mainTopText != null)
    {
      searchEdit.setText(mainTopText);
    }
    //仅在4.4上关闭该布局的fitsSystemWindows
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
        Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
    {
      View toolbarParent = findViewById(R.id.co);
      toolbarParent.setFitsSystemWindows(false);
    }

  }

  /**
   * The activity itself serves as the click, focus, touch, global-layout and offset listener. A
   * tap opens a book only when its sliding menu is closed, and a long press hands the row to
   * itemTouchHelper to start a drag.
   */
  private void setupListeners()
  {
    topImage.setOnClickListener (this);
    searchEdit.setOnFocusChangeListener (this);
    searchEdit.setOnTouchListener(this);
    addButton.setOnClickListener (this);
    addButton.setOnLongClickListener (longClickListener);
    drawerLayout.getViewTreeObserver().addOnGlobalLayoutListener (this);
    cancelText.setOnClickListener (this);
    menuButton.setOnClickListener (this);
    appBar.addOnOffsetChangedListener(this);
    if (nightMode)
    {
      navigationView.getMenu().findItem (R.id.fw).setTitle (R.string.bd);
    }else
    {
      navigationView.getMenu().findItem (R.id.fw).setTitle (R.string.d6);
    }
    navigationView.setNavigationItemSelectedListener (navListener);
    itemTouchHelper.attachToRecyclerView(recyclerView);
    recyclerView.addOnItemTouchListener (new ItemClickListener(recyclerView)
    {

      @Override public void onItemClick(RecyclerView.ViewHolder vh)
      {
        //查看是否有显示删除按钮的状态，有则跳过其他处理
        SlidingButtonView view = (SlidingButtonView) vh.itemView;
        if (!view.isMenuOpen())
        {
          // The item is read by adapter position, while clickedPosition stores the layout position
          // for use when the reader returns.
          Object entity = items.get(vh.getAdapterPosition());
          if (entity instanceof TxtInfo)
          {
            TxtInfo txtInfo = (TxtInfo) entity;
            openBook(txtInfo);
            clickedPosition = vh.getLayoutPosition();
          }
        }
      }

      @Override public void onItemLongClick(RecyclerView.ViewHolder vh)
      {
        itemTouchHelper.startDrag(vh);
      }
    });

  }

  private void bindViews()
  {
    //ToolBar
    toolbar = (Toolbar) findViewById(R.id.cg);
    menuButton = (ImageButton) toolbar.findViewById(R.id.cs);
    //RecyclerView + 悬浮ActionButton + 整个界面滑动区域
    recyclerView = (RecyclerView) findViewById(R.id.ej);
    addButton = (FloatingActionButton) findViewById(R.id.ct);
    //解决悬浮ActionBar被底部虚拟按键栏遮挡的问题
    ViewGroup.MarginLayoutParams params =
        (ViewGroup.MarginLayoutParams) addButton.getLayoutParams();
    // Adds the navigation bar height to the button's existing bottom margin by editing its layout
    // params in place.
    params.bottomMargin += DisplayUtil.getNavigationBarHeight(this);
    //顶图
    topImage = (ImageView) findViewById(R.id.cp);
    LayoutInflater inflater = LayoutInflater.from(this);
    View navHeader = inflater.inflate(R.layout.an, null);

    // The drawer is 3/5 of the screen width, and its header keeps a 912:570 ratio. Example: a 1080
    // px screen gives a 648 px drawer and a 405 px header.
    int navWidth = (int) (screenWidth * 3f / 5);
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(navWidth,
        (int) (navWidth * 570f / 912));
    navHeader.setLayoutParams(lp);
    TextView versionText = (TextView) navHeader.findViewById(R.id.ew);
    String text = String.format(getResources().getString(R.string.f3), versionName);
    versionText.setText(text);
    if (nightMode)
    {
      topImage.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
    }
    //滑动左拉菜单
    navigationView = (NavigationView) findViewById(R.id.cu);
    ViewGroup.LayoutParams navParams = navigationView.getLayoutParams();
    navParams.width = navWidth;
    navigationView.addHeaderView(navHeader);
    //输入框
    searchEdit = (EditText) findViewById(R.id.cq);
    cancelText = (TextView) findViewById(R.id.cr);
    //顶部附有顶图的框
    appBar = (AppBarLayout) findViewById(R.id.aj);
    //滑出有顶图的侧拉菜单区域
    drawerLayout = (DrawerLayout) findViewById(R.id.cn);

    //根据设置款决定是否隐藏顶图区域
    SharedPreferences prefs = context.getSharedPreferences("reader_settings", MODE_PRIVATE);
    boolean photoswitch = prefs.getBoolean("photoshow_switch", true);
    if (!photoswitch)
    {
      appBar.setExpanded(false, false);
      appBar.setVisibility(View.GONE);
    }
  }

  /**
   * Reloads items and installs a new adapter on every call. After each move animation the animator
   * forces a full rebind, because bindHolder's listeners capture the position they were bound at.
   */
  private void setupRecycler ()
  {
    loadBooks();
    initEmptyState();
    recyclerView.setItemAnimator (new DefaultItemAnimator()
    {
      @Override public void onMoveFinished (RecyclerView.ViewHolder holder)
      {
        adapter.notifyDataSetChanged();
        super.onMoveFinished(holder);
      }
    });
    recyclerView.setLayoutManager (new LinearLayoutManager(this));
    adapter = new BookAdapter();
    recyclerView.setAdapter (adapter);
  }

  private void initEmptyState()
  {
  }

  /**
   * The same list instance is cleared rather than replaced while one exists. Groups are added
   * first, then books in the order getAllBooks returns.
   */
  private void loadBooks ()
  {
    if (items == null)
    {
      items = new ArrayList<>();
    }else
    {
      items.clear();
    }
    //先加书籍分组列表，再加非分组列表
    List<BookGroup> groups = FolderDao.getAllFolders(
        resolver);
    items.addAll (groups);
    items.addAll (BookDao.getAllBooks (this));

  }

  /**
   * Decodes at half size and retries at quarter size if decoding returns null; if both fail, the
   * bundled drawable is set as background. A bitmap shorter than the app bar is scaled up to its
   * height, and a centered strip matching the screen's proportions is cut. Example: bar 600,
   * screen 1080, bitmap 800x400 gives ratio 1.5, showWidth 1080/600*400 = 720, startX (800-720)/2
   * = 40, so a 720x400 strip becomes 1080x600.
   */
  private void loadTopPicture()
  {
    //优先获取自选图片作为顶图
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = 2;
    if (picturePath == null)
    {
      topBitmap = BitmapFactory.decodeResource (getResources(), R.drawable.c0, options);
    }else
    {
      topBitmap = BitmapFactory.decodeFile (picturePath, options);
    }

    if (topBitmap == null) //可能是图片过大
    {
      options.inSampleSize = 4;
      System.gc();
      if (picturePath == null)
      {
        topBitmap = BitmapFactory.decodeResource (getResources(), R.drawable.c0, options);
      }else
      {
        topBitmap = BitmapFactory.decodeFile (picturePath, options);
      }
    }

    if (topBitmap == null)
    {
      topImage.setImageBitmap(null);
      topImage.setBackgroundResource (R.drawable.c0);
    }else
    {
      //控制图片填充在appar中
      int appBarHeight = appBar.getHeight();
      if (topBitmap.getHeight() < appBarHeight)
      {
        // The warning applies only after the first load and only to images under a third of the
        // bar height.
        if (topPictureLoaded && topBitmap.getHeight() < appBarHeight/3)
        {//图片过小的提示
          Toast.makeText (this, R.string.dt, Toast
              .LENGTH_SHORT).show();
        }
        float ratio = appBarHeight * 1.0f / topBitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.setScale(ratio, ratio);//图要等比例放大
        int showWidth = (int) (screenWidth * 1.0f / appBarHeight * topBitmap.getHeight());
        int startX = 0;
        if (showWidth > topBitmap.getWidth())
        {
          showWidth = topBitmap.getWidth();
        }else
        {
          startX = (topBitmap.getWidth() - showWidth) / 2;
        }
        Bitmap tmp = Bitmap.createBitmap(topBitmap, startX, 0, showWidth,
            topBitmap.getHeight(), matrix, true);
        topBitmap = Bitmap.createBitmap(tmp);
        tmp.recycle();
        topImage.setImageBitmap(topBitmap);
      }else
      {
        float ratio = topBitmap.getHeight() * 1.0f / topBitmap.getWidth();
        //图片相对顶部区域更宽时，水平居中裁剪
        if (ratio < appBarHeight * 1.0f / screenWidth)
        {
          int showWidth = (int) (screenWidth * 1.0f / appBarHeight * topBitmap.getHeight());
          int startX = 0;
          if (showWidth > topBitmap.getWidth())
          {
            showWidth = topBitmap.getWidth();
          } else
          {
            startX = (topBitmap.getWidth() - showWidth) / 2;
          }
          Bitmap tmp = Bitmap.createBitmap(topBitmap, startX, 0, showWidth,
              topBitmap.getHeight());
          topBitmap = Bitmap.createBitmap(tmp);
          tmp.recycle();
          topImage.setImageBitmap(topBitmap);
        }else
        {
          topImage.setImageBitmap(topBitmap);
        }

      }
    }
  }

  /**
   * Runs on a worker thread. When storage is unavailable, it posts a toast and finishes the
   * activity. Otherwise it walks each storage root through the filter and scanFile, then applies
   * whatever inserts are still queued in one batch. Batch errors are printed and the operations
   * are dropped.
   */
  private void scanBooks()
  {
    if (!StorageUtil.isStorageAvailable())
    {
      runOnUiThread (new Runnable()
      {
        public void run()
        {
          Toast.makeText (context, R.string.de, Toast.LENGTH_LONG).show();
        }
      });
      finish();
      return;
    }

    pendingOperations = new ArrayList<>();

    String[] paths = StorageUtil.getStoragePaths (context);
    Logger.warn("TxtScan", System.currentTimeMillis() + " start finding txt files");
    FileFilter fileFilter = createTxtFilter();

    for (String storagePath: paths)
    {
      File path = new File (storagePath);
      if (path.isDirectory())
      {
        File[] files = path.listFiles(fileFilter);
        for (File txt: (files == null || files.length == 0)? new File[0]: files)
        {
          scanFile(txt, storagePath, fileFilter);
        }
        // Cleared after the first storage root directory is processed, so later roots are scanned
        // while imports are already allowed.
        importing = false;
      }
    }

    try
    {
      resolver.applyBatch ("com.example.txtreader", pendingOperations);
    } catch (RemoteException e)
    {
      e.printStackTrace();
    } catch (OperationApplicationException e)
    {
      e.printStackTrace();
    }
    Logger.info("TxtScan", System.currentTimeMillis() + " finish finding txt files and stat rank by letter");
  }

  private FileFilter createTxtFilter()
  {
    final String[] unusedFolders = context.getResources().getStringArray(R
        .array.c);
    final String[] unusedFiles = context.getResources().getStringArray(R
        .array.b);

    final Pattern pattern = Pattern.compile("[^\\u4e00-\\u9fa5]+");
    FileFilter filter = new FileFilter()
    {
      public boolean accept(File file)
      {
        boolean isTxt = false;
        String filename = file.getName().toLowerCase();
        if (file.isFile())
        {
          if (filename.endsWith(".txt") && file.length() >= 1024) // 长度不小于1KB
          {
            isTxt = true;
            filename = filename.substring (0, filename.length() - 4);
            if (pattern.matcher (filename).matches())  //不含中文字符
            {
              for (String fileForbidden: unusedFiles)
              {
                if (filename.startsWith(fileForbidden) || filename.endsWith(fileForbidden))
                {
                  isTxt = false;
                  break;
                }
              }
            }
          }
        }else if (file.isDirectory())
        {
          isTxt = true;
          if (pattern.matcher(filename).matches())
          {
            if (filename.startsWith("."))
            {
              isTxt = false;
            } else
            {
              for (String folder : unusedFolders)
              {
                if (TextUtils.equals(filename, folder))
                {
                  isTxt = false;
                  break;
                }
              }
            }
          }
        }
        return isTxt;
      }
    };
    return filter;
  }

  /**
   * Recurses through directories with the same filter. For each non-empty .txt file, the first
   * launch queues an insert directly; later launches first query by path and queue an insert only
   * when no row exists.
   */
  private void scanFile (File file, String storagePath, FileFilter fileFilter)
  {
    if (file != null)
    {
      if (file.isFile())
      {
        String filename = file.getName().toLowerCase();
        if (filename.endsWith(".txt"))
        {
          if (file.length() != 0)//过滤掉空txt文件
          {
            if (firstTimeOpen) //第一次打开，无需查询数据库中是否已有记录
            {
              addBookRecord(file, storagePath);
            }else
            {
              Cursor txtCursor = resolver.query(TxtReaderContentProvider.BookTable2.uri,
                  null, "book_path = ? ", new String[]{file.getPath()}, null);
              // A null cursor counts the same as an empty one, so the file is added.
              if (txtCursor == null || !txtCursor.moveToNext())//数据库中没有记录，添加入库
              {
                addBookRecord(file, storagePath);
              }
              if (txtCursor != null)
              {
                txtCursor.close();
              }
            }
          }
        }
      } else if (file.isDirectory())
      { //继续遍历
        File[] files = file.listFiles(fileFilter);
        for (File homeTxt :(files == null || files.length == 0)? new File[0]: files)
        {
          scanFile(homeTxt, storagePath, fileFilter);
        }
      }
    }
  }


  /**
   * The stem drops the last four characters (".txt"). The parent path has the storage root
   * removed, then its first slash. Example: root "/mnt/disk" and file "/mnt/disk/books/a.txt" give
   * "/books", then "books". The date uses a pattern from resources, and the first letter is
   * upper-cased.
   */
  private void addBookRecord(File file, String storagePath)
  {
    String filename = file.getName();
    String filenameNoExt = filename.substring (0, filename.length() - 4);
    TxtInfo txtInfo = new TxtInfo (filenameNoExt, file.getAbsolutePath(),
        file.length(), new SimpleDateFormat(getString (R.string.bc),
        Locale.getDefault()).format(file.lastModified()), "");
    txtInfo.setSdRoot(storagePath);
    String parentPath = file.getParent().replace (storagePath, "").
        replaceFirst ("/", "");
    txtInfo.setParentPath(parentPath);
    String firstLetter = ClipboardUtil.getFirstLetter (filenameNoExt);
    txtInfo.setFirstLetter (firstLetter.toUpperCase());
    ContentValues values = new ContentValues();
    values.put ("book_path", txtInfo.getPath());
    values.put ("book_name", txtInfo.getTitle());
    values.put ("book_length", txtInfo.getLength());
    values.put ("book_name_firstletter", txtInfo.getFirstLetter());
    values.put("last_modify_time", txtInfo.getCreateDate());
    values.put("parent_path", txtInfo.getParentPath());
    values.put("sd_root", txtInfo.getSdRoot());
    pendingOperations.add(ContentProviderOperation
        .newInsert(TxtReaderContentProvider.BookTable2.uri)
        .withValues(values).build());
    Logger.info("MainActivity", "add " + file.getPath() + " to allBookList" + " sdroot = "
        + txtInfo.getSdRoot() + "  parent_path = " + (txtInfo.getParentPath() == null? "": txtInfo.getParentPath()));

    // Flushes at 2 * 200 = 400 queued inserts to bound memory. The list is cleared after the
    // attempt whether or not the batch succeeded.
    int intervalInsert = 200;
    if (pendingOperations.size() >= intervalInsert * 2)
    {
      try
      {
        resolver.applyBatch("com.example.txtreader", pendingOperations);
      } catch (RemoteException e)
      {
        e.printStackTrace();
      } catch (OperationApplicationException e)
      {
        e.printStackTrace();
      }
      pendingOperations.clear();
    }
  }


  /**
   * Deletes in one batch every record whose file no longer exists; when none are missing, no batch
   * is applied.
   */
  private void removeMissingBooks()
  {
    ArrayList<ContentProviderOperation> ops = new ArrayList<>();
    Cursor cursor = resolver.query (TxtReaderContentProvider.BookTable2.uri,
        new String[]{"book_path"}, null, null, null);
    if (cursor != null)
    {
      while (cursor.moveToNext())
      {
        String bookPath = cursor.getString(0);
        if (!new File(bookPath).exists()) //文件不存在，删除表记录
        {
          ops.add(ContentProviderOperation
              .newDelete(TxtReaderContentProvider.BookTable2.uri)
              .withSelection("book_path = ? ", new String[]{bookPath}).build());
        }
      }
      cursor.close();
    }
    if (ops.size() > 0)
    {
      try
      {
        resolver.applyBatch("com.example.txtreader", ops);
      } catch (RemoteException e)
      {
        e.printStackTrace();
      } catch (OperationApplicationException e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * When the stored last_version is under 30, it stores 30 and also deletes records whose file or
   * any ancestor directory the filter now rejects. Every run deletes records whose file is
   * missing. Rows are deleted one at a time as the cursor is read.
   */
  private void cleanInvalidEntries()
  {
    //清除被过滤的文件以及不存在的txt文件记录

    boolean checkStorage = false;
    int version = prefs.getInt ("last_version", 0);
    if (version < 30)
    {
      prefs.edit().putInt("last_version", 30).apply();
      checkStorage = true;
    }
    Cursor bookCursor = resolver.query(TxtReaderContentProvider.BookTable2.uri,
        new String[]{"book_path"}, null, null, null);
    if (bookCursor != null)
    {
      try
      {
        while (bookCursor.moveToNext())
        {
          if (bookCursor.getColumnCount() >= 1)
          {
            String bookPath = bookCursor.getString(0);
            File bookFile = new File(bookPath);
            boolean canDelete = false;
            if (checkStorage)
            { // 文件或其任一上级目录不被过滤器接受时删除
              FileFilter filter = createTxtFilter();
              File checkFile = bookFile;
              // Walks from the file up to the filesystem root. The first rejected path marks the
              // record for deletion.
              do
              {
                if (!filter.accept(checkFile))
                {
                  canDelete = true;
                  break;
                }
                checkFile = checkFile.getParentFile();
              } while (checkFile != null);
            }
            if (!bookFile.exists()) // txt文件已经不存在
            {
              canDelete = true;
            }
            if (canDelete) //删除表记录
            {
              int rows = resolver.delete(
                  TxtReaderContentProvider.BookTable2.uri,
                  "book_path = ? ", new
                      String[]{bookPath});
              if (rows != -1)
              {
                Logger.info("MainActivity", "delete inexistent book " + bookPath);
              }
            }
          }
        }
      } catch (IllegalArgumentException e)
      {
        e.printStackTrace();
      } finally
      {
        bookCursor.close();
      }
    }
  }


  @Override public void onBackPressed()
  {
    super.onBackPressed();
    // After the default back handling, every activity registered with AppManager is asked to
    // finish.
    AppManager.getInstance().finishAll();
  }


  public void onClick(View v)
  {
    switch (v.getId())
    {
      case R.id.cr:
        searchEdit.clearFocus();
        cancelText.setVisibility(View.GONE);
        break;
      case R.id.cs:
        if (!drawerLayout.isDrawerOpen (navigationView))
        {
          drawerLayout.openDrawer (navigationView);
        }
        break;
      case R.id.ct:
        // Without permission, it requests it with storagePermissionCode, so the import dialog
        // opens after the grant and a scan.
        if (hasPermission)
        {
          showImportDialog();
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
          PermissionHelper.requestPermissions (this, new String[]{
              Manifest.permission.READ_EXTERNAL_STORAGE,
              Manifest.permission.WRITE_EXTERNAL_STORAGE}, R.string.dh,
              storagePermissionCode);
        }
        break;
      case R.id.cp :
        new AlertDialog.Builder (this, nightMode? android.R.style.Theme_Holo_Dialog_NoActionBar:
            android.R.style.Theme_Holo_Light_Dialog_NoActionBar)
            .setTitle(R.string.as)
            .setNegativeButton(android.R.string.no, null)
            .setPositiveButton(R.string.at, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int which)
              {
                Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                try
                {
                  // Request code 3; onActivityResult turns the chosen image's URI into a path and
                  // reloads the picture.
                  startActivityForResult(intent, 3);
                } catch (ActivityNotFoundException e)
                {
                  Logger.warn(getClass().getName(),
                      "无程序可以选择图片！");
                }
              }
            })
            .setNeutralButton(R.string.e5, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int which)
              {
                // Resets to the bundled picture: the path is cleared and the old bitmap recycled
                // before loadTopPicture decodes the drawable.
                topImage.setImageBitmap(null);
                picturePath = null;
                if (topBitmap != null)
                {
                  topBitmap.recycle();
                }
                loadTopPicture();
              }
            }).show();
        break;
      default:
        break;
    }
  }

  /**
   * The dialog preselects the radio button stored as import_mode (0 selects the first). Confirm
   * opens SearchTxtActivity with request 1 or FileSelectActivity with request 4, unless an import
   * is running. The dismiss listener saves the selection however the dialog closes, so cancelling
   * also keeps the choice.
   */
  private void showImportDialog()
  {
    LayoutInflater dLayoutInflater = LayoutInflater.from(this);
    View importLayout = dLayoutInflater.inflate(R.layout.b1, null);
    AlertDialog.Builder importDialogBuilder = new AlertDialog.Builder(this);
    importDialogBuilder.setView(importLayout);
    final Dialog dialog = importDialogBuilder.create();
    final RadioGroup group =
        (RadioGroup) importLayout.findViewById(R.id.fj);
    int preMode = prefs.getInt("import_mode", 0);
    group.check(preMode == 0 ? R.id.fk : R.id.fl);
    View.OnClickListener listener
        = new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (v.getId() == R.id.f1)
        {
          dialog.dismiss();
        } else
        {
          boolean searchImport = group.getCheckedRadioButtonId() == R.id.fk;
          if (searchImport)
          {
            if (importing)
            {
              Toast.makeText (context, R.string.w, Toast.LENGTH_LONG).show();
            }else
            {
              Intent importIntent =
                  new Intent(MainActivity.this.context, SearchTxtActivity.class);
              startActivityForResult(importIntent, 1);
            }
          } else
          {
            if (importing)
            {
              Toast.makeText (context, R.string.w, Toast.LENGTH_LONG).show();
            }else
            {
              Intent importIntent =
                  new Intent(MainActivity.this, FileSelectActivity.class);
              try
              {
                startActivityForResult(importIntent, 4);
              } catch (ActivityNotFoundException e)
              {
                Logger.warn("MainActivity", e.getMessage());
                Toast.makeText(MainActivity.this.context,
                    R.string.d7, Toast.LENGTH_LONG).show();
              }
            }
          }
          dialog.dismiss();
        }
      }
    };

    dialog.setOnDismissListener (new DialogInterface.OnDismissListener()
    {
      @Override public void onDismiss(DialogInterface dialog) {
        int mode = group.getCheckedRadioButtonId() == R.id.fk? 0: 1;
        prefs.edit().putInt("import_mode", mode)
            .commit(); //持久化
      }
    });

    importLayout.findViewById(R.id.ev)
        .setOnClickListener(listener);
    importLayout.findViewById(R.id.f1)
        .setOnClickListener(listener);
    dialog.show();
  }


  private void openBook (TxtInfo book)
  {
    Intent intent = new Intent(context, ReadActivity.class);
    intent.putExtra("txt_info", book);
    // Request code 2; the reader returns the updated book under the same "txt_info" key.
    startActivityForResult(intent, 2);
  }
  /**
   * The BookTable row is deleted before the file is tried. The BookTable2 row is removed only when
   * the file deletion succeeds, and the result reflects only that deletion.
   */
  private boolean deleteBookFile (String filePath)
  {
    boolean success = true;
    resolver.delete (TxtReaderContentProvider.BookTable.uri,
        "book_path =? ", new String[]{filePath});
    File file = new File (filePath);
    success = file.delete();
    if (success)
    {
      resolver.delete (TxtReaderContentProvider.BookTable2.uri,
          "book_path =? ", new String[]{filePath});
    }
    return success;
  }

  protected void onActivityResult(int requestcode, int resultcode, Intent intent)
  {
    if (requestcode == 1 && intent != null)
    {
      boolean update = intent.getBooleanExtra ("searchtxt_notify_update",
          false);
      if (update)
      {
        // setupRecycler reloads items and installs a new adapter.
        setupRecycler();
        adapter.notifyDataSetChanged();
      }
    }else if (requestcode == 2)
    {
      // The day or night state changed while reading, so the screen is recreated with the new
      // theme and reading_page_first is cleared.
      if (nightMode != DayNightMode.isNightTime (this)) //切换日夜模式
      {
        getSharedPreferences("reader_settings", MODE_PRIVATE)
            .edit().putBoolean ("reading_page_first", false).commit();
        recreate();
      }
      if (intent != null)
      {
        // The book returned by the reader replaces the list entry. A grouped book replaces the
        // matching id in its group's cached list and is moved directly below its group header,
        // without reordering.
        TxtInfo txtInfo = (TxtInfo) intent.getSerializableExtra("txt_info");
        if (!ClipboardUtil.isEmpty(txtInfo.getBookFolderId()))
        {
          items.set (clickedPosition, txtInfo);
          for (Object obj: items)
          {//在群组中浏览，不作排序变动
            if (obj instanceof BookGroup && txtInfo.getBookFolderId().equals
                ("" + ((BookGroup) obj).getId()))
            {
              List<TxtInfo> txtInfos = ((BookGroup) obj).getBooks();
              for (int i = 0; i < txtInfos.size(); i ++)
              {
                if (txtInfos.get (i).getId() == txtInfo.getId())
                {
                  txtInfos.set (i, txtInfo);
                  items.remove(txtInfo);
                  int position2Add = items.indexOf(obj) + 1;
                  items.add (position2Add, txtInfo);
                  adapter.notifyItemMoved(clickedPosition, position2Add);
                  adapter.notifyItemChanged (position2Add);
                  break;
                }
              }
              break;
            }
          }
        } else if (!(txtInfo.getProgress() >= 100.0)) //未读完的书籍放在上部
        {
          items.remove(clickedPosition);
          int position2Add = -1;
          for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof TxtInfo
                && ClipboardUtil.isEmpty(((TxtInfo) items.get(i))
                .getBookFolderId()))
            { //放在第一个非分组书籍之前
              position2Add = i;
              break;
            }
          }

          if (position2Add == -1)
          {
            position2Add = items.size();
          }

          items.add(position2Add, txtInfo);

          if (position2Add == clickedPosition)
          {
            adapter.notifyItemChanged(position2Add);
          }else
          {
            adapter.notifyDataSetChanged();
            recyclerView.scrollToPosition(position2Add);
          }

        }else //已读完书籍放在底部
        {
          // A finished book moves to the end of the list, with remove and insert notifications
          // instead of a full refresh.
          items.remove(clickedPosition);
          adapter.notifyItemRemoved (clickedPosition);
          items.add (txtInfo);
          int position2Add = items.size() - 1;
          adapter.notifyItemInserted (position2Add);
        }
      }
    } else if (requestcode == 3 && intent != null) //获取顶图
    {
      picturePath = FileNameUtil.getPathFromUri
          (this, intent.getData());
      // The old bitmap is recycled before decoding the new one; the check avoids recycling twice.
      if (topBitmap != null && !topBitmap.isRecycled()){
        topBitmap.recycle();
      }
      loadTopPicture();

    } else if (requestcode == 4 && intent != null)
    {//从文件选择返回后刷新列表
      setupRecycler();
      adapter.notifyDataSetChanged();
    }else if (requestcode == 5 && resultcode == RESULT_OK)
    {
      setupRecycler();
      adapter.notifyDataSetChanged();
      SharedPreferences settings = context.getSharedPreferences("reader_settings",
          Context.MODE_PRIVATE);
      boolean photoswitch = settings.getBoolean("photoshow_switch", true);
      if (photoswitch)
      {//设置中打开了图片开关
        appBar.setExpanded(true);
        appBar.setVisibility(View.VISIBLE);
      }else
      {//设置中关闭了图片开关
        appBar.setExpanded(false, false);
        appBar.setVisibility(View.GONE);
      }
    }
    super.onActivityResult(requestcode, resultcode, intent);
  }

  @Override
  public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
  {
    // Runs once more than half of the app bar has scrolled away. Example: a 600 px bar triggers at
    // offset -301, hiding a visible cancel text and clearing the search focus.
    if (verticalOffset < -appBar.getHeight()/2)
    {//开始遮挡顶图的大部分区域
      if (cancelText.getVisibility() == View.VISIBLE)
      {
        cancelText.setVisibility(View.GONE);
        searchEdit.clearFocus();
      }
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Read back in onCreate to skip the cleanup and scan after a recreate.
    savedInstanceState.putBoolean("recreate", true);
  }


  public boolean onOptionsItemSelected (MenuItem item)
  {
    return super.onOptionsItemSelected (item);
  }

  /**
   * Gaining focus shows the cancel text; losing it hides the soft keyboard.
   */
  public void onFocusChange (View v, boolean hasFocus)
  {
    if (hasFocus)
    {
      if (cancelText.getVisibility() == View.GONE)
      {
        cancelText.setVisibility (View.VISIBLE);
      }
    }else
    {
      InputMethodManager inputManager = (InputMethodManager) getSystemService
          (Context.INPUT_METHOD_SERVICE);
      if (inputManager.isActive())
      {
        inputManager.hideSoftInputFromWindow (searchEdit.getWindowToken(), 0);
      }
    }
  }

  public void onGlobalLayout ()
  {
    // Clears the search focus when the drawer is taller than its root view by more than a third of
    // the screen height. Example: a 1920 px screen gives a threshold of -640.
    int heightDiff = drawerLayout.getRootView().getHeight() - drawerLayout.getHeight();
    if (heightDiff < -AppManager.getInstance().getScreenHeight (this) / 3)
    {
      searchEdit.clearFocus();
    }
  }

  /**
   * Every touch clears the search focus. On move, the field's margins shift by the pointer delta
   * since the last event, so the field follows the finger. Returning false leaves the event to the
   * EditText.
   */
  public boolean onTouch (View v, MotionEvent event)
  {
    searchEdit.clearFocus();
    switch (event.getAction())
    {
      case MotionEvent.ACTION_DOWN :
        downX = event.getX();
        downY = event.getY();

        lastX = event.getX();
        lastY = event.getY();
        break;
      case MotionEvent.ACTION_MOVE :
        RelativeLayout.LayoutParams params =
            (RelativeLayout.LayoutParams) searchEdit.getLayoutParams();
        params.leftMargin += event.getX() - lastX;
        params.topMargin += event.getY() - lastY;
        searchEdit.setLayoutParams(params);

        lastX = event.getX();
        lastY = event.getY();
        break;
      default :
        break;
    }
    return false;
  }

  public void onWindowFocusChanged(boolean hasFocus)
  {
    // Runs once, at the first window focus, when the app bar has been laid out and its height is
    // known. On API above 19 the toolbar's top margin is set to the top of the visible frame. The
    // saved picture is then loaded, and a hint dialog shows until the user confirms it.
    if (!topPictureLoaded)
    {
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
      {
        Rect rectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
            toolbar.getLayoutParams();
        params.topMargin = rectangle.top;
      }

      topImage.setMaxWidth(screenWidth);//只显示顶图在屏上的部分,不能超过screenwidth
      topImage.setMaxHeight(appBar.getHeight());

      picturePath = prefs.getString(
          "main_top_picture_path", null);
      loadTopPicture();

      topPictureLoaded = true;
      boolean shownKnowEdit = prefs.getBoolean ("main_top_know_edit",false);
      if (!shownKnowEdit)
      {
        new AlertDialog.Builder (this, nightMode? android.R.style.Theme_Holo_Dialog_NoActionBar:
            android.R.style.Theme_Holo_Light_Dialog_NoActionBar)
            .setMessage(R.string.cv)
            .setPositiveButton (R.string.cl, new DialogInterface.OnClickListener()
            {
              @Override public void onClick(DialogInterface dialog, int which)
              {
                prefs.edit().putBoolean ("main_top_know_edit", true).apply();
              }
            }).show();
      }
    }
    super.onWindowFocusChanged(hasFocus);
  }


  protected void onResume ()
  {
    super.onResume();
    // Set outside this screen. The list is reloaded and the adapter refreshed on the UI thread,
    // which the adapter reads the list on.
    boolean needRefresh = prefs.getBoolean ("open_book_outside", false);
    // The flag is cleared first, so each setting of it causes one reload.
    if (needRefresh)
    {
      prefs.edit().putBoolean ("open_book_outside", false).apply();
      new Thread(new Runnable()
      {
        public void run()
        {
          initEmptyState();
          runOnUiThread (new Runnable()
          {
            public void run()
            {
              loadBooks();
              adapter.notifyDataSetChanged();
            }
          });
        }
      }).start();
      Logger.info("MainActivity", "update books as open book outside");
    }
  }

  protected void onPause ()
  {
    super.onPause();

    // Saves only while the app bar is visible. The search text is stored as null when it equals
    // the default resource string, so the default is not stored as user text.
    if (skipPauseSave)
    {
      if (appBar.getVisibility() == View.VISIBLE)
      {//图片显示状态
        if (!TextUtils.equals(searchEdit.getText(),
            getString(R.string.cw)))
        {
          prefs.edit().putString("main_top_text",
              searchEdit.getText().toString()).apply();
        } else
        {
          prefs.edit().putString("main_top_text",
              null).apply();
        }
        prefs.edit().putString("main_top_picture_path",
            picturePath).apply();
      }
    }else //阅读发生日夜切换，则本次不保存
    {
      skipPauseSave = true;
    }
  }

  @Override public void onRequestPermissionsResult (int requestCode,
      String[] permissions, int[] grantResults) {
    // Both codes set hasPermission and scan on a worker thread. Code 101 also shows a loading
    // dialog and opens the import dialog after the scan finishes.
    if (requestCode == readPermissionCode && grantResults.length > 0
        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    {
      hasPermission = true;
      new Thread(new Runnable()
      {
        public void run()
        {
          scanning = true;
          scanBooks();
          scanning = false;
        }
      }).start();
    }else if (requestCode == storagePermissionCode && grantResults.length > 0
        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    {
      hasPermission = true;
      final LoadingDialog loadingDialog = new LoadingDialog(this,
          R.style.ft);
      loadingDialog.show();
      new Thread(new Runnable()
      {
        public void run()
        {
          scanning = true;
          scanBooks();
          scanning = false;
          runOnUiThread (new Runnable()
          {
            public void run()
            {
              loadingDialog.dismiss();
              showImportDialog();
            }
          });
        }
      }).start();
    }
    super.onRequestPermissionsResult (requestCode, permissions, grantResults);
  }


  /**
   * View types from getItemViewType() are 0 for a group, 1 for an ungrouped book and 2 for a book inside a
   * group. Types 1 and 2 share one layout, and type 2 is indented by 10 dp.
   */
  class BookAdapter extends RecyclerView.Adapter
  {
    /**
     * Left margin in pixels for rows of type 2.
     */
    private int edgeMargin = DisplayUtil.dipToPx(MyApplication
        .getAppContext(), 10.0F);

    @Override public int getItemCount()
    {
      return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      return createHolder(parent, viewType);
    }

    /**
     * Groups (type 0) use one layout; types 1 and 2 share the other. Both are wrapped in
     * BookViewHolder.
     */
    public BookViewHolder createHolder(ViewGroup parent, int viewType)
    {
      if (viewType == 0)//Group类型item
      {
        return new BookViewHolder(LayoutInflater.from(context)
            .inflate (R.layout.a5, parent, false));
      }else //单纯的Book类型item
      {
        return new BookViewHolder(LayoutInflater.from(context)
            .inflate (R.layout.a4, parent, false));
      }
    }

    @Override public int getItemViewType(int position)
    {
      Object obj = items.get (position);
      if (obj instanceof BookGroup)
      {
        return 0;
      }else
      {
        if (ClipboardUtil.isEmpty(((TxtInfo) obj).getBookFolderId()))
        {
          return 1;
        }else
        {
          return 2;
        }
      }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
      bindHolder ((BookViewHolder) holder, position);
    }

    /**
     * Listeners are attached again on every bind and capture the bound position. This is why
     * setupRecycler's animator forces a full rebind after each move.
     */
    public void bindHolder(final BookViewHolder holder, final int
        position)
    {

      if (getItemViewType(position) == 0)
      {//分组item
        final BookGroup group = (BookGroup) items.get(position);
        holder.titleText.setText (group.getName());
        holder.infoText.setText (String.format (context.getString (R
            .string.c4), group.getCount()));
        // The group's position is found with indexOf at click time. Collapsing removes its books
        // from the list. Expanding loads them from storage if they are not cached and inserts them
        // right after the header. Example: a group at 3 with 4 books fills rows 4 to 7.
        holder.container.setOnClickListener (new View.OnClickListener()
        {
          public void onClick(View v)
          {
            int groupPosition = items.indexOf (group);
            if (group.isExpanded())
            {
              group.setExpanded (false);
              holder.statusText.setText (R.string.c3);//收起
              items.removeAll (group.getBooks());
              adapter.notifyItemRangeRemoved (groupPosition + 1, group.getBooks().size());
            }else
            {
              group.setExpanded (true);
              holder.statusText.setText (R.string.c7);//展开
              if (group.getBooks() == null)
              {
                group.setBooks(BookDao.getBooksByPlace (context,
                    group.getId()));
              }
              items.addAll (groupPosition + 1, group.getBooks());
              adapter.notifyItemRangeInserted (groupPosition + 1, group.getBooks().size());
            }
          }
        });
        holder.renameButton.setOnClickListener (new View.OnClickListener()
        {
          public void onClick (View v)
          {
            int groupPosition = items.indexOf (group);
            // This renameButton listener deletes the group but keeps its books, which become
            // ungrouped.
            boolean success = deleteGroup (group, groupPosition, false);
            if (success)
            {
              Toast.makeText (context, R.string.bo, Toast.LENGTH_SHORT)
                  .show();
            }else
            {
              Toast.makeText (context, R.string.bn,
                  Toast.LENGTH_SHORT).show();
            }
            SlidingButtonView view = (SlidingButtonView) holder
                .itemView;
            view.closeMenu();
          }
        });

        holder.deleteButton.setOnClickListener (new View.OnClickListener()
        {
          public void onClick (View v)
          {
            int groupPosition = items.indexOf (group);
            // Deletes the group together with its book records.
            boolean success = deleteGroup (group, groupPosition, true);
            if (success)
            {
              Toast.makeText (context, R.string.bu,
                  Toast.LENGTH_SHORT).show();
            }else
            {
              Toast.makeText(context, R.string.bk,
                  Toast.LENGTH_SHORT).show();
            }
            SlidingButtonView view = (SlidingButtonView) holder
                .itemView;
            view.closeMenu();
          }
        });
        holder.toggleButton.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            //提示输入新标签名
            LayoutInflater dLayoutInflater = LayoutInflater.from(context);
            View renameView = dLayoutInflater.inflate(R.layout.ap, null);
            final EditText input = (EditText) renameView.findViewById
                (R.id.f0);
            AlertDialog.Builder renameDialogBuilder = new AlertDialog.Builder(context);
            renameDialogBuilder.setView(renameView);
            final Dialog dialog = renameDialogBuilder.create();

            dialog.show();

            View.OnClickListener listener = new View.OnClickListener()
            {
              @Override public void onClick(View v)
              {
                // An empty name shows a toast and keeps the dialog open; a failed rename leaves
                // the in-memory name unchanged.
                if (TextUtils.isEmpty(input.getText()))
                {
                  Toast.makeText(context, R.string.ch, Toast.LENGTH_LONG).show();
                }else
                {
                  String newTitle = input.getText().toString();
                  //执行操作
                  if (FolderDao.renameFolder(group.getId(), newTitle, resolver))
                  {
                    group.setName(newTitle);
                    BookAdapter.this.notifyItemChanged(holder.getLayoutPosition());
                    Toast.makeText(context, R.string.e9, Toast.LENGTH_LONG).show();
                  } else
                  {
                    Toast.makeText(context, R.string.e8, Toast.LENGTH_LONG).show();
                  }
                  dialog.dismiss(); //关闭弹窗
                }
              }
            };

            renameView.findViewById(R.id.ev)
                .setOnClickListener(listener);
            renameView.findViewById(R.id.f1)
                .setOnClickListener(new View.OnClickListener()
                {
                  @Override public void onClick(View v)
                  {
                    dialog.dismiss();
                  }
                });
            SlidingButtonView view = (SlidingButtonView) holder
                .itemView;
            view.closeMenu();
          }
        });

      }else
      {//非分组item
        if (getItemViewType(position) == 2)
        {//分组内的书籍item，增加左边距
          // Type 2 rows get the 10 dp indent, and their renameButton gets a different label.
          RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
          layoutParams.leftMargin = edgeMargin;
          holder.itemView.setLayoutParams(layoutParams);
          holder.renameButton.setText(R.string.e6);
        }
        final TxtInfo book = (TxtInfo) items.get(position);
        holder.titleText.setText (book.getTitle());
        holder.infoText.setText (context.getString (R.string.e0) +
            book.getProgress() + "%");
        if (!TextUtils.isEmpty (book.getWordNum()))
        { //有字数信息
          holder.infoText.append("\n");
          // The word count is divided by 10000 and rounded to two places with HALF_DOWN. Example:
          // "123456" gives 12.3456 and then "12.35w".
          holder.infoText.append(context.getString(R.string.en)
              + new BigDecimal(Float.parseFloat(book.getWordNum()) / 10000)
              .setScale(2
              , 
              BigDecimal.ROUND_HALF_DOWN).toString() + "w");
        }

        holder.deleteButton.setOnClickListener (new View.OnClickListener()
        {
          public void onClick (View v)
          {
            // Removes only the book's records; the file stays on disk.
            deleteBookRecord (position);
            //在删除后关闭已经打开的多功能菜单View
            SlidingButtonView view = (SlidingButtonView) holder
                .itemView;
            view.closeMenu();
          }
        });

        holder.toggleButton.setOnClickListener (new View
            .OnClickListener ()
        {
          public void onClick (final View v)
          {
            // Removes the book from the list and deletes its file.
            removeBook(position);
            SlidingButtonView view = (SlidingButtonView) holder
                .itemView;
            view.closeMenu();
          }
        });

        holder.renameButton.setOnClickListener (new View.OnClickListener()
        {
          public void onClick (View v)
          {
            TextView textView = (TextView) v;
            // A grouped book leaves its group and moves to the end of the list. The loop scans
            // upward from its old position for its header, because an expanded group's books sit
            // below it. The count and cache change only when the group's books are loaded, and a
            // count of 0 deletes the group. An ungrouped book instead offers to reset the read
            // status.
            if (!ClipboardUtil.isEmpty (book.getBookFolderId()))
            {
              //移出分组，放到列表底端
              items.remove (book);
              items.add (book);
              adapter.notifyItemMoved (position, items.size() - 1);
              for (int m = position; m >= 0; m --)
              {
                if (items.get(m) instanceof BookGroup && TextUtils.equals
                    ("" + ((BookGroup) items.get(m)).getId(), book
                        .getBookFolderId()))
                {
                  BookGroup group = (BookGroup) items.get(m);
                  if (group.getBooks() != null)
                  {
                    group.getBooks().remove(book);
                    group.decreaseCount();
                    if (group.getCount() <= 0)
                    {
                      FolderDao.deleteFolder(group, resolver);
                      items.remove(m);
                      adapter.notifyItemRemoved(m);
                    }else
                    {
                      adapter.notifyItemChanged(m);
                    }
                  }
                  break;
                }
              }
              // The folder id is cleared and saved after the list bookkeeping, which needs the old
              // id to find the group.
              book.setBookFolderId(null);
              BookDao.updateBookPlace3(context, book);
            }else
            {
              new AlertDialog.Builder(context, nightMode ? android.R.style.Theme_Holo_Dialog_NoActionBar :
                  android.R.style.Theme_Holo_Light_Dialog_NoActionBar)
                  .setMessage(R.string.ca)
                  .setPositiveButton(R.string.bi, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                      resetReadStatus();
                    }
                  })
                  .setNegativeButton(android.R.string.cancel, null)
                  .show();
            }
          }
        });
      }
    }
    class BookViewHolder extends RecyclerView.ViewHolder
    {
      ViewGroup container;
      TextView  titleText;
      TextView  infoText;
      TextView deleteButton;
      TextView renameButton;
      TextView toggleButton;
      TextView statusText;

      public BookViewHolder (View view)
      {
        super (view);
        container = (ViewGroup) view.findViewById (R.id.d9);
        titleText = (TextView) view.findViewById (R.id.d_);
        infoText = (TextView) view.findViewById (R.id.da);
        deleteButton = (TextView) view.findViewById (R.id.db);
        renameButton = (TextView) view.findViewById (R.id.dd);
        toggleButton = (TextView) view.findViewById (R.id.dc);
        statusText = (TextView) view.findViewById (R.id.de
        );
      }
    }
  }

  /**
   * The book leaves the list before removeBookAt runs. removeBookAt scans upward from position -
   * 1, so it starts above where the book was.
   */
  private void removeBook (int position)
  {
    TxtInfo book = null;
    Object item = items.get(position);
    if (item instanceof TxtInfo)
    {
      book = (TxtInfo) item;
    }
    if (book != null)
    {
      items.remove(position);
      adapter.notifyItemRemoved(position);
      // remove from groups when removed from book list
      removeBookAt (position, book);
      boolean deleted = deleteBookFile (book.getPath());
      if (deleted)
      {
        Toast.makeText (context, R.string.bt,
            Toast.LENGTH_SHORT).show();
      }else
      {
        Toast.makeText (context, R.string.br,
            Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Does nothing for an ungrouped book. Otherwise the nearest group header above the position is
   * taken as the book's group. When the book was that group's last cached book, the group is
   * deleted; otherwise its count is updated.
   */
  private void removeBookAt (int position, TxtInfo book)
  {
    if (ClipboardUtil.isEmpty (book.getBookFolderId())) return;
    for (int i = position - 1; i >= 0; i --)
    {
      Object o = items.get(i);
      if (o instanceof BookGroup)
      {
        BookGroup group = ((BookGroup) o);
        group.getBooks().remove (book);
        if (group.getBooks().size() == 0)
        {
          FolderDao.deleteFolder (group, resolver);
          items.remove (o);
          adapter.notifyItemRemoved (i);
        }else
        {
          group.updateCount();
          adapter.notifyItemChanged (i);
        }
        break;
      }
    }
  }

  /**
   * Like removeBook, but the file stays on disk and only BookDao.removeBook touches storage.
   */
  private void deleteBookRecord (int position)
  {
    Object item = items.get(position);
    if (item instanceof TxtInfo)
    {
      TxtInfo book = (TxtInfo) item;
      items.remove(position);
      adapter.notifyItemRemoved(position);
      removeBookAt (position, book);
      BookDao.removeBook(resolver, book);
      Toast.makeText (context, R.string.bu,
          Toast.LENGTH_SHORT).show();
    }
  }
  /**
   * Returns false without touching the list when the folder deletion fails. The group's books come
   * from its cache or from storage. With deleteBooks, their records are deleted and, if the group
   * was expanded, they leave the list. Without it, each book's folder id is cleared and saved, and
   * all of them move to the end of the list.
   */
  private boolean deleteGroup (BookGroup group, int groupPosition, boolean
      deleteBooks)
  {
    boolean success = FolderDao.deleteFolder (group, resolver);
    if (success)
    {
      adapter.notifyItemRemoved (groupPosition);
      items.remove (group);
      //获得该组书籍
      List<TxtInfo> txtInfos = group.getBooks();
      if (txtInfos == null)
      {
        txtInfos = BookDao.getBooksByPlace(context,
            group.getId());
      }
      if (txtInfos != null && txtInfos.size() != 0)
      {
        if (deleteBooks) {
          BookDao.deleteBooks (resolver, txtInfos);
          if (group.isExpanded())
          {
            items.removeAll (txtInfos);
            adapter.notifyItemRangeRemoved(groupPosition, txtInfos.size());
          }
        }else //加入非分组列表
        {
          for (int i = 0; i < txtInfos.size(); i ++)
          {
            final TxtInfo book = txtInfos.get(i);
            book.setBookFolderId(null);
            BookDao.updateBookPlace3 (context, book);
          }

          if (group.isExpanded())
          {
            items.removeAll (txtInfos);
          }
          items.addAll (txtInfos);
          adapter.notifyDataSetChanged();

        }
      }
      return true;
    }else {
      return false;
    }
  }

  /**
   * Runs on the UI thread while a loading dialog is shown. The selection " 1=1 " matches every
   * row, so the BookTable and folder tables are emptied. Each known path is then set to if_opened
   * 0 in BookTable2. On success the list is cleared and not reloaded here.
   */
  private void resetReadStatus ()
  {
    final LoadingDialog loadingDialog = new LoadingDialog(this,
        R.style.ft);
    loadingDialog.setCanceledOnTouchOutside (false);
    loadingDialog.show();
    String[] bookPaths = BookDao.getAllBookPaths (this);
    resolver.delete (TxtReaderContentProvider.BookTable.uri, " 1=1 ", null);
    resolver.delete (TxtReaderContentProvider.FolderUris.uri, " 1=1 ", null);
    ArrayList<ContentProviderOperation> ops = new ArrayList<>();
    if (bookPaths != null && bookPaths.length != 0)
    {
      for (String bookPath: bookPaths)
      {
        ops.add (ContentProviderOperation.newUpdate(TxtReaderContentProvider
            .BookTable2.uri).withSelection("book_path =? ", new String[]{bookPath})
            .withValue("if_opened", 0).build());
      }
    }
    try
    {
      resolver.applyBatch ("com.example.txtreader", ops);
      items.clear();
      adapter.notifyDataSetChanged();
      Toast.makeText (context, R.string.bu,
          Toast.LENGTH_SHORT).show();
    } catch (Exception e)
    {
      e.printStackTrace();
    }
    loadingDialog.dismiss();
  }
}
