package io.belnetia.db;

import android.database.Cursor;
import android.graphics.Bitmap;

import androidx.g.a.f;
import androidx.room.c;
import androidx.room.d;
import androidx.room.g;
import androidx.room.j;
import androidx.room.k;

import com.StringDecoder;

import io.c.f_2;
import io.belnetia.db.entity.BitmapConverter;
import io.belnetia.db.entity.PageEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class PageDao2 implements RecordDao2 {
  private final g __db;

  private final d __insertionAdapterOfPageEntry;

  private final c __deleteAdapterOfPageEntry;

  private final c __updateAdapterOfPageEntry;

  private final BitmapConverter __bitmapConverter = new BitmapConverter();

  public PageDao2(g __db) {
    this.__db = __db;
    this.__insertionAdapterOfPageEntry = new d<PageEntry>(__db) {
      @Override
      public String a() {
        return StringDecoder.decode(new byte[]{}, "");
      }

      @Override
      public void a(f $this$bind, PageEntry entity) {
        $this$bind.a(1, entity.timestamp);
        if (entity.title == null) {
          $this$bind.a(2);
        } else {
          $this$bind.a(2, entity.title);
        }
        if (entity.subtitle == null) {
          $this$bind.a(3);
        } else {
          $this$bind.a(3, entity.subtitle);
        }
        $this$bind.a(4, entity.version);
        $this$bind.a(5, entity.status);
        final byte[] _tmp = __bitmapConverter.toBytes(entity.image);
        if (_tmp == null) {
          $this$bind.a(6);
        } else {
          $this$bind.a(6, _tmp);
        }
      }
    };
    this.__deleteAdapterOfPageEntry = new c<PageEntry>(__db) {
      @Override
      public String a() {
        return StringDecoder.decode(new byte[]{}, "");
      }

      @Override
      public void a(f $this$bind, PageEntry entity) {
        $this$bind.a(1, entity.timestamp);
      }
    };
    this.__updateAdapterOfPageEntry = new c<PageEntry>(__db) {
      @Override
      public String a() {
        return StringDecoder.decode(new byte[]{}, "");
      }

      @Override
      public void a(f $this$bind, PageEntry entity) {
        $this$bind.a(1, entity.timestamp);
        if (entity.title == null) {
          $this$bind.a(2);
        } else {
          $this$bind.a(2, entity.title);
        }
        if (entity.subtitle == null) {
          $this$bind.a(3);
        } else {
          $this$bind.a(3, entity.subtitle);
        }
        $this$bind.a(4, entity.version);
        $this$bind.a(5, entity.status);
        final byte[] _tmp = __bitmapConverter.toBytes(entity.image);
        if (_tmp == null) {
          $this$bind.a(6);
        } else {
          $this$bind.a(6, _tmp);
        }
        $this$bind.a(7, entity.timestamp);
      }
    };
  }

  @Override
  public void insertRecord(final PageEntry page) {
    __db.f();
    try {
      __insertionAdapterOfPageEntry.a(page);
      __db.i();
    } finally {
      __db.g();
    }
  }

  @Override
  public void insertRecords(final PageEntry... pages) {
    __db.f();
    try {
      __deleteAdapterOfPageEntry.a(pages);
      __db.i();
    } finally {
      __db.g();
    }
  }

  @Override
  public f_2<List<PageEntry>> observeRecords(final int limit) {
    StringDecoder.decode(new byte[]{}, "");
    final j _statement = j.a(StringDecoder.decode(new byte[]{}, ""), 1);
    int _argIndex = 1;
    _statement.a(_argIndex, limit);
    return k.a(__db, new String[]{StringDecoder.decode(new byte[]{}, "")}, new Callable<List<PageEntry>>() {
      @Override
      public List<PageEntry> call() {
        final Cursor _cursor = __db.a(_statement);
        try {
          final int _this_timestampColIndex = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
          final int _this_titleColIndex = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
          final int _this_subtitleColIndex = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
          final int _this_versionColIndex = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
          final int _this_statusColIndex = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
          final int _this_imageColIndex = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
          final List<PageEntry> _result = new ArrayList<PageEntry>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final PageEntry _item;
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_this_titleColIndex);
            final String _tmpSubtitle;
            _tmpSubtitle = _cursor.getString(_this_subtitleColIndex);
            final byte[] _tmpImage;
            _tmpImage = _cursor.getBlob(_this_imageColIndex);
            final Bitmap _this_image;
            _this_image = __bitmapConverter.toBitmap(_tmpImage);
            _item = new PageEntry(_tmpTitle,_tmpSubtitle,_this_image);
            _item.timestamp = _cursor.getLong(_this_timestampColIndex);
            _item.version = _cursor.getInt(_this_versionColIndex);
            _item.status = _cursor.getInt(_this_statusColIndex);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.a();
      }
    });
  }

  @Override
  public PageEntry findRecord(final String title) {
    StringDecoder.decode(new byte[]{}, "");
    final j _statement = j.a(StringDecoder.decode(new byte[]{}, ""), 1);
    int _argIndex = 1;
    if (title == null) {
      _statement.a(_argIndex);
    } else {
      _statement.a(_argIndex, title);
    }
    final Cursor _cursor = __db.a(_statement);
    try {
      final int _timestampColIndex = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _titleColIndex = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _subtitleColIndex = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _versionColIndex = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _statusColIndex = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _imageColIndex = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final PageEntry _result;
      if(_cursor.moveToFirst()) {
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_titleColIndex);
        final String _tmpSubtitle;
        _tmpSubtitle = _cursor.getString(_subtitleColIndex);
        final byte[] _tmpImage;
        _tmpImage = _cursor.getBlob(_imageColIndex);
        final Bitmap _image;
        _image = __bitmapConverter.toBitmap(_tmpImage);
        _result = new PageEntry(_tmpTitle,_tmpSubtitle,_image);
        _result.timestamp = _cursor.getLong(_timestampColIndex);
        _result.version = _cursor.getInt(_versionColIndex);
        _result.status = _cursor.getInt(_statusColIndex);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.a();
    }
  }
}
