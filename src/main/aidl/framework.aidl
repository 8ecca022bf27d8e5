parcelable android.os.Bundle;
parcelable android.app.Notification;
parcelable android.content.Intent;
parcelable com.velvevo.updater.downloader.Info;
interface com.velvevo.updater.service.IRemoteCallback;
