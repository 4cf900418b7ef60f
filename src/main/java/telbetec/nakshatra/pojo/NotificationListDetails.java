/*
 * Holds one notification's date, message and image address. Each field starts null and is read and
 * set only through its accessors.
 */
package telbetec.nakshatra.pojo;

public class NotificationListDetails {

    private String date;
    private String message;
    private String image;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
