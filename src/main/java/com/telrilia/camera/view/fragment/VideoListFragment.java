package com.telrilia.camera.view.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.telrilia.camera.R;
import com.telrilia.camera.bean.FileBean;
import com.telrilia.camera.bean.FileInfo;
import com.telrilia.camera.manager.CmdManager;
import com.telrilia.camera.util.Cmd_Const;
import com.telrilia.camera.util.LogUtils;
import com.telrilia.camera.view.activity.PlaybackActivity;
import com.telrilia.camera.view.adapter.FileListHeaderGridAdapter;
import com.telrilia.camera.view.customview.MyDialog;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class VideoListFragment extends Fragment {


    private static final String ARG_COLUMN_COUNT = "column-count";
    private StickyGridHeadersGridView recyclerView;
    private int videotype = 0;
    private FileListHeaderGridAdapter mAdapter;
    private OnListFragmentInteractionListener mListener;
    PlaybackActivity playbackActivity;
    private static final String ARG_TYPE = "VIDEO_TYPE";
    private MyDialog myDialog;
    private boolean isAfter = false;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public VideoListFragment() {
    }

    @SuppressWarnings("unused")
    public static VideoListFragment newInstance(ArrayList<String> files, int type) {

        VideoListFragment fragment = new VideoListFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_COLUMN_COUNT, files);
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            videotype = getArguments().getInt(ARG_TYPE);
            // type 4 lists the rear camera's videos
            if (videotype == Cmd_Const.FILE_TYPE_VIDEO_AFTER) {
                isAfter = true;
                videotype = Cmd_Const.FILE_TYPE_VIDEO_FRONT;
            }
        }
    }

    private List<FileBean> mFileList = new ArrayList<>();
    /** Filled by the loading thread; onPostExecute makes it mFileList on the main thread. */
    private List<FileBean> loadedList = null;
    private List<String> nameList = null;

    /**
     * Fills loadedList from the cached device file names. Runs on the LoadFilesTask background
     * thread, since it sleeps and queries the device once per file.
     */
    private void loadFiles() {
        getFilesForDevice();
        // With no names, mFileList is left as it was, not cleared.
        if (nameList == null || nameList.size() < 1) return;
        // a new list: the grid and its clicks keep the one they have until onPostExecute
        loadedList = new ArrayList<>();
        for (int i = 0; i < nameList.size(); i++) {
            // Only in double-camera mode, type 0 leaves out the other channel's files: "ch1" names
            // for the plain list, "ch0" names when isAfter is set. With a single camera every name
            // is kept.
            if (videotype == Cmd_Const.FILE_TYPE_VIDEO_FRONT && nameList.get(i).startsWith(isAfter ? "ch0" : "ch1")) {
                if (CmdManager.getInstance().isDoubleCamera()) continue;
            }
            FileBean fb = new FileBean();
            fb.fileName = nameList.get(i);
            // i is the device-side index from getFilesForDevice, so it stays valid for getFileInfo
            // even when names are skipped.
            fb.fileIndex = i;
            fb.fileType = videotype;

            // The time fields are read from characters 19 to 32, so shorter names cannot hold them
            // and get the current time instead.
            if (fb.fileName.length() < 33) {
                initDefautTime(fb);
            } else {
                try {
                    // the recording time is encoded in the file name as yyyyMMddHHmmss
                    fb.year = Integer.valueOf(fb.fileName.substring(19, 23));
                    fb.month = Integer.valueOf(fb.fileName.substring(23, 25));
                    fb.day = Integer.valueOf(fb.fileName.substring(25, 27));

                    fb.hour = Integer.valueOf(fb.fileName.substring(27, 29));
                    fb.minute = Integer.valueOf(fb.fileName.substring(29, 31));
                    fb.sencond = Integer.valueOf(fb.fileName.substring(31, 33));
                    Calendar calendar = Calendar.getInstance();
                    // Calendar months are zero-based, hence the -1 on the parsed month.
                    calendar.set(fb.year, fb.month - 1, fb.day, fb.hour, fb.minute, fb.sencond);
                    fb.dayTime = calendar.getTimeInMillis();
                } catch (NumberFormatException e) {
                    playbackActivity.showToast(getString(R.string.get_file_time_error) + " " + fb.fileName + " " + i);
                    initDefautTime(fb);
                }
            }
            // fileType always equals videotype here, so only the year matters. Entries whose
            // parsed year is 1980 or earlier, for example all zeros, are left out.
            if ((fb.fileType == videotype) && (fb.year > 1980)) {
                // Type 3 does not query size and duration; each entry is passed to the listener's
                // onDownLoad instead.
                if (videotype != Cmd_Const.FILE_TYPE_PICTURE) {
                    FileInfo fileInfo = CmdManager.getInstance().getFileInfo(videotype, i);
                    fb.duration = fileInfo.filelength;
                    fb.fileSize = fileInfo.filesize;
                    // Short lists pause 250 ms per file. At most 19 files gives about 4.75 s,
                    // within the 10 s loading-dialog timeout.
                    if (nameList.size() < 20)
                        SystemClock.sleep(250);
                } else {
                    if (mListener != null) {
                        mListener.onDownLoad(fb);
                    } else {
                        LogUtils.e("mListener!=null");
                    }
                }
                loadedList.add(fb);
            }
        }
        // loadedList is never null here, so the list is always sorted.
        if (loadedList != null) {
            Collections.sort(loadedList, new ComparatorValues());
        }
    }

    private void initDefautTime(FileBean fb) {
        fb.year = Calendar.getInstance().get(Calendar.YEAR);
        fb.month = Calendar.getInstance().get(Calendar.MONTH);
        fb.day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        fb.hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        fb.minute = Calendar.getInstance().get(Calendar.MINUTE);
        fb.sencond = Calendar.getInstance().get(Calendar.SECOND);
        fb.dayTime = Calendar.getInstance().getTimeInMillis();
    }

    /**
     * 获得所有文件名
     */
    private void getFilesForDevice() {
        // Names are fetched from the device once and then reused. An empty result is fetched again
        // on the next call.
        if (nameList != null && nameList.size() > 0) return;
        // A count of zero or less leaves an empty list.
        int fileCount = CmdManager.getInstance().getFileCount(videotype);

        nameList = new ArrayList<>();
        if (fileCount > 0) {
            for (int j = 0; j < fileCount; j++) {
                String fileName = CmdManager.getInstance().getFileName(videotype, j);
                nameList.add(fileName);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.synmoon_file_list_fragment_base, container, false);
        recyclerView = (StickyGridHeadersGridView) view.findViewById(R.id.id_Headrs_GridView);
        mAdapter = new FileListHeaderGridAdapter(getActivity(), mFileList);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                LogUtils.d("recyclerView onItemClick " + "mListener ==null " + (mListener == null));
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(mFileList.get(position));
                }
            }
        });
        recyclerView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Kept in a field because the dialog is built once and its onOk reads the file
                // selected at click time.
                selectFile = mFileList.get(position);
                showDeleteFile();
                return true;
            }
        });
        // Must be assigned before update(), because the task's onPreExecute and loadFiles use
        // playbackActivity.
        playbackActivity = ((PlaybackActivity) getActivity());
        // Loads only when the list is empty; a recreated view reuses the entries already held by
        // this fragment.
        if (mFileList.size() <= 0) {
            update();
        }
        return view;
    }

    private FileBean selectFile = null;

    public void showDeleteFile() {
        // The dialog is built on first use and reused for later long clicks.
        if (myDialog == null) {
            myDialog = new MyDialog(this.getActivity());
            myDialog.setContent(R.string.confirm_delete_file);
            myDialog.setOnFloatWindonsClickLinteners(new MyDialog.OnFloatWindonsClickLinteners() {
                @Override
                public void onCancel(View cancelButton) {
                }

                @Override
                public void onOk(View okButton) {
                    deleteFile(selectFile);
                }
            });
        }
        myDialog.show();
    }

    private void deleteFile(FileBean fb) {
        boolean success = CmdManager.getInstance().deleteVideo(fb.fileName, fb.fileType);
        if (success) {
            // The entry is dropped from the list only after the device reports the delete
            // succeeded.
            mFileList.remove(fb);
            mAdapter.notifyDataSetChanged();
            Toast.makeText(getActivity(), R.string.delete_sucess, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), R.string.delete_fail, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) getActivity();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener fails immediately.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(FileBean fb);

        void onDelete(FileBean fb);

        void onDownLoad(FileBean fb);
    }

    /**
     * Long.compare avoids the overflow that subtracting two millisecond values could cause.
     */
    public static final class ComparatorValues implements Comparator<FileBean> {
        @Override
        public int compare(FileBean file1, FileBean file2) {
            // newest first
            return Long.compare(file2.dayTime, file1.dayTime);
        }
    }


    private void update() {
        new LoadFilesTask(getActivity()).execute();
    }

    class LoadFilesTask extends AsyncTask<Void, Integer, Integer> {
        private Context context;

        LoadFilesTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            playbackActivity.showLoadingDialog();
            // Closes the loading dialog after 10000 ms even if loading has not finished.
            playbackActivity.timeOutCloseLoadingDialog(10000);
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            loadFiles();
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            playbackActivity.dismisLoadingDialog();
            // The list filled in the background becomes the fragment's and the grid's here, on the
            // main thread.
            if (loadedList != null) {
                mFileList = loadedList;
                loadedList = null;
            }
            mAdapter.setList(mFileList);
            mAdapter.notifyDataSetChanged();
        }
    }
}
