package com.dalviro.customerportalapp.model.customerportal;

/**
 * A document the utility shared with the account, downloaded by its id.
 */
public class SharedDocument {
    private int id;
    private String description;
    /**
     * Size of the file in bytes.
     */
    private long decodedSize;
    /**
     * The creation date as the server formats it for display.
     */
    private String creationDateFormattedFriendly;
    /**
     * May be empty, in which case a default name is used for the download.
     */
    private String filename;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * A long, so files past int's limit of 2,147,483,647 bytes still fit.
     */
    public long getDecodedSize() {
        return decodedSize;
    }

    public void setDecodedSize(long decodedSize) {
        this.decodedSize = decodedSize;
    }

    /**
     * The text is shown as received and is not parsed as a date.
     */
    public String getCreationDateFormattedFriendly() {
        return creationDateFormattedFriendly;
    }

    public void setCreationDateFormattedFriendly(String creationDateFormattedFriendly) {
        this.creationDateFormattedFriendly = creationDateFormattedFriendly;
    }

    /**
     * TextUtil.isEmpty treats null, "" and blank text such as "  " alike, so one check there
     * covers every case that needs the default name.
     */
    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    @Override
    public String toString() {
        return "SharedDocument{" +
                "id=" + id +
                ", description='" + description + '\'' +
                ", decodedSize=" + decodedSize +
                ", creationDateFormattedFriendly='" + creationDateFormattedFriendly + '\'' +
                ", filename='" + filename + '\'' +
                '}';
    }
}
