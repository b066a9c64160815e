/*
 * Fetches the documents shared with the user, lists them in a RecyclerView and lets each row
 * download and open its PDF. The list reply reaches onTaskComplete, which fills the adapter, shows
 * the empty message, asks for login or offers a retry. Each row's popup menu starts its own
 * download with the row holder as listener. The bytes are written to one file in the app's
 * documents directory and handed to a viewer through a FileProvider content Uri. That single
 * tempPDF is shared by all rows: each download deletes the previous file, and onDestroyView
 * deletes the last.
 */
package com.dalviro.customerportalapp.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalviro.customerportalapp.Log;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.model.JSONUtil;
import com.dalviro.customerportalapp.model.customerportal.SharedDocument;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.AsyncTaskListener;
import com.dalviro.customerportalapp.task.HttpTask;
import com.dalviro.customerportalapp.text.TextUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * This {@code Fragment} displays a list of {@code SharedDocument}s, and provides a way for users to
 * download them.
 */
public class SharedDocumentsFragment extends DefaultFragment {
    private static final String TAG = "SharedDocumentsFragment";

    /**
     * Task id for fetching the shared documents.
     */
    private static final int TASK_GET_SHARED_DOCUMENTS = 1;

    private TextView tvNoDocuments;
    private RecyclerView recyclerView;
    private DocumentAdapter adapter;

    /**
     * The only downloaded file kept on disk; replaced by each download and deleted when the view
     * is destroyed.
     */
    private File tempPDF;

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater,
                                   @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shared_documents, container, false);
        setTitle(R.string.title_shared_documents);

        tvNoDocuments = view.findViewById(R.id.tv_no_documents);

        recyclerView = view.findViewById(R.id.rv_documents);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new DocumentAdapter();
        recyclerView.setAdapter(adapter);

        // The loader stays up until onTaskComplete, which hides it before handling any result.
        showMenuLoader();

        // The list is requested every time the view is built, including after recreation.
        getData();

        return view;
    }

    @Override
    public final void onTaskComplete(int taskId, HttpResponse response) {
        if(!isAdded())
            return;

        hideMenuLoader();

        switch (taskId)
        {
            case TASK_GET_SHARED_DOCUMENTS:
                switch (response.getResponseStatus().getCode()) {
                    case HttpURLConnection.HTTP_OK:
                        List<SharedDocument> documentList =
                                JSONUtil.toList(SharedDocument.class,
                                        response.optBodyAsJsonArray());

                        // An empty list leaves the adapter at zero items and shows the
                        // no-documents text instead.
                        if (documentList.size() > 0) {
                            adapter.setDocumentList(documentList);
                            // The layout animation is scheduled before the change notice so the
                            // new rows animate in.
                            recyclerView.scheduleLayoutAnimation();
                            adapter.notifyDataSetChanged();
                        } else
                            tvNoDocuments.setVisibility(View.VISIBLE);

                        break;
                    // Redirect and unauthorized replies lead to the login dialog instead of an
                    // error.
                    case HttpURLConnection.HTTP_SEE_OTHER:
                    case HttpURLConnection.HTTP_UNAUTHORIZED: //401
                        openLoginDialog();

                        break;
                    // Any other code shows the error as a toast and shows the retry option.
                    default:
                        response.displayErrorAsToast(getContext());
                        showRetry();
                }
        }
    }

    @Override
    protected final void getData() {
        new HttpTask(HttpRequestMethod.GET, getString(R.string.route_shared_documents))
                .listener(TASK_GET_SHARED_DOCUMENTS, this)
                .execute();
    }

    @Override
    public final void onResume() {
        // Clears a loader dialog still showing from a document download when the user comes back,
        // for example from the PDF viewer.
        hideLoaderDialog();

        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Removes the last downloaded PDF so it does not outlive the view; a failed delete is only
        // logged.
        if (tempPDF != null) {
            boolean deleted = tempPDF.delete();

            if (!deleted) {
                Log.w(TAG, "Failed to delete temporary file");
            }
        }

        super.onDestroyView();
    }

    /**
     * Adapter for the list of {@code SharedDocument}s.
     */
    public class DocumentAdapter extends RecyclerView.Adapter<DocumentAdapter.ViewHolder> {
        private List<SharedDocument> documentList;
        /**
         * Kept apart from the list and updated only by setDocumentList, so the no-argument
         * constructor starts at 0 items.
         */
        private int itemCount;

        DocumentAdapter() {
            this(new ArrayList<>());
        }

        DocumentAdapter(List<SharedDocument> documentList) {
            this.documentList = documentList;
        }

        /**
         * Swaps in the new list and its size; the caller still has to call notifyDataSetChanged,
         * as onTaskComplete does.
         */
        final void setDocumentList(List<SharedDocument> documentList) {
            this.documentList = documentList;
            itemCount = documentList.size();
        }

        @NonNull
        @Override
        public final ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.shared_document, parent, false);

            return new ViewHolder(view);
        }

        @Override
        public final void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            holder.bind(documentList.get(position));
        }

        @Override
        public final int getItemCount() {
            return itemCount;
        }

        /**
         * {@code ViewHolder} for the {@link DocumentAdapter}.
         */
        class ViewHolder extends RecyclerView.ViewHolder implements PopupMenu.OnMenuItemClickListener, AsyncTaskListener<HttpResponse>, View.OnClickListener {
            /**
             * Divisor from bytes to kilobytes: 2048 bytes passes 2.0 to format_file_size_kb.
             */
            private static final double KILOBYTE = 1024d;

            private final TextView tvDescription;
            private final TextView tvCreatedDate;
            private final TextView tvFileSize;
            private final ImageButton btnMore;

            /**
             * Rebuilt on every bind so the menu belongs to the row currently shown.
             */
            private PopupMenu popupMenu;

            /**
             * Shares the value 1 with the list task without clashing, because this holder is its
             * own listener.
             */
            private static final int TASK_DOWNLOAD_PDF = 1;

            /**
             * id and filename are overwritten on each bind, so a menu click downloads the document
             * the row currently shows.
             */
            private int id;
            private String filename;

            ViewHolder(View itemView) {
                super(itemView);

                tvDescription = itemView.findViewById(R.id.tv_description);
                tvCreatedDate = itemView.findViewById(R.id.tv_created_date);
                tvFileSize = itemView.findViewById(R.id.tv_file_size);

                btnMore = itemView.findViewById(R.id.btn_more);
                btnMore.setOnClickListener(this);
            }

            /**
             * Updates {@code TextView}s with {@code SharedDocument} info.
             * @param document The corresponding {@code SharedDocument} object.
             */
            final void bind(SharedDocument document) {
                String description = document.getDescription();
                long fileSize = document.getDecodedSize();
                String createdDate = document.getCreationDateFormattedFriendly();
                id = document.getId();

                // Falls back to download.pdf when the document has no filename.
                filename = TextUtil.isEmpty(document.getFilename()) ? "download.pdf" : document.getFilename();

                tvDescription.setText(description);
                tvCreatedDate.setText(createdDate);
                tvFileSize.setText(getString(R.string.format_file_size_kb,
                        (double) fileSize / KILOBYTE));

                popupMenu = new PopupMenu(getContext(), btnMore);
                popupMenu.inflate(R.menu.shared_document_more);
                popupMenu.setOnMenuItemClickListener(this);
            }

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.view) {
                    // This loader dialog is hidden by this holder's onTaskComplete or by the
                    // fragment's next onResume.
                    SharedDocumentsFragment.this.showLoaderDialog(R.string.info_getting_document);

                    // The route takes the document id; the reply comes back to this holder's
                    // onTaskComplete.
                    new HttpTask(HttpRequestMethod.GET, getString(R.string.route_download_document,
                            id))
                            .listener(TASK_DOWNLOAD_PDF, this)
                            .execute();

                    return true;
                }

                return false;
            }

            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.btn_more) {
                    popupMenu.show();
                }
            }

            @Override
            public void onTaskComplete(int taskId, HttpResponse response) {
                // Hidden first, so every outcome below leaves the dialog closed.
                hideLoaderDialog();

                if (taskId == TASK_DOWNLOAD_PDF) {
                    if (response.getResponseStatus().isOK()) {
                        try {
                            Context context = getContext();

                            if (context != null) {
                                File directory = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);

                                // Delete the previously downloaded file
                                if (tempPDF != null) {
                                    boolean deleted = tempPDF.delete();

                                    if (!deleted) {
                                        Log.w(TAG, "Could not delete temporary file");
                                    }
                                }

                                // Only the last path segment is used so the file stays in the directory
                                tempPDF = new File(directory, new File(filename).getName());
                                tempPDF.deleteOnExit();

                                // try-with-resources closes the stream even when the write fails;
                                // the IOException then reaches the outer handler's toast.
                                try (FileOutputStream fos = new FileOutputStream(tempPDF)) {
                                    // Get file from Response
                                    fos.write(response.getResponseBody());
                                    fos.flush();
                                }

                                // The body is cleared once it is on disk, so the response no
                                // longer holds the file's bytes.
                                response.setResponseBody(null);

                                // A FileProvider content Uri lets another app open the file; the
                                // authority string has to match the provider's declared authority.
                                Uri contentUri = FileProvider.getUriForFile(context,
                                        "com.dalviro.utilitynexus.athensub.fileprovider",
                                        tempPDF);

                                //Open the file
                                Intent openIntent = new Intent(Intent.ACTION_VIEW);
                                // Gives the chosen viewer read access to this Uri only.
                                openIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                openIntent.setDataAndType(contentUri, "application/pdf");

                                Intent chooser = Intent.createChooser(openIntent,
                                        getString(R.string.intent_open_pdf));

                                // startActivity throws when no installed app can show a PDF, and
                                // that case becomes a toast.
                                try {
                                    startActivity(chooser);
                                } catch (ActivityNotFoundException e) {
                                    Log.w(TAG, "No activity found to handle pdf");
                                    Toast.makeText(getContext(), R.string.error_no_pdf_activity,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Log.e(TAG, "Could not download PDF: Context was null");
                            }
                        } catch (IOException e) {
                            // Write failures show the exception message as a short toast.
                            Toast.makeText(getContext(), e.getMessage(),Toast.LENGTH_SHORT).show();
                            Log.e(TAG, "IOException while writing pdf to temp file", e);
                        }
                    } else {
                        response.displayErrorAsToast(getContext());
                    }
                }
            }
        }
    }
}
