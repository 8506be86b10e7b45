/*
 * Starts the phone-facing HTTP server on a port, building one pipeline per accepted connection
 * that decodes HTTP (behind TLS when an SslContext is given) and passes each request down a fixed
 * chain of handlers, each of which either answers it or forwards it. All three thread groups are
 * static and shared by every server started here, so shutdown stops them all at once.
 */
package alnenex.pub.netty;

import alnenex.pub.common.enums.ProtocolTypeEnums;
import alnenex.pub.netty.handler.ContactDownloadHandler;
import alnenex.pub.netty.handler.ContactUploadHandler;
import alnenex.pub.netty.handler.FileDownloadHandler;
import alnenex.pub.netty.handler.FileUploadHandler;
import alnenex.pub.netty.handler.NearCommandHandler;
import alnenex.pub.netty.handler.NoSecurityCommandHandler;
import alnenex.pub.netty.handler.NotFoundHandler;
import alnenex.pub.netty.handler.SambDownloadHandler;
import alnenex.pub.netty.handler.TransferTaskHandler;
import alnenex.pub.netty.handler.UsbDownloadHandler;
import alnenex.pub.netty.handler.WebSocketHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.stream.ChunkedWriteHandler;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

/**
 * 手机端接口服务：HTTP与WebSocket(无SslContext)或HTTPS与WSS(有SslContext)
 */
public class NettyServer {

    /**
     * One thread accepts connections and hands them to the worker group.
     */
    private static final EventLoopGroup bossGroup = new NioEventLoopGroup(1);

    /**
     * A default-sized group that runs socket IO, TLS and HTTP decoding for accepted channels.
     */
    private static final EventLoopGroup workerGroup = new NioEventLoopGroup();

    /**
     * 业务处理器会阻塞(文件写入、数据库)，不占用IO线程
     */
    private static final EventExecutorGroup businessGroup = new DefaultEventExecutorGroup(32);

    public static Channel start(int port, SslContext sslContext) throws InterruptedException {
        // The protocol is handed to the handlers that build URLs or check the scheme, so it has to
        // follow whether TLS is on.
        ProtocolTypeEnums protocol = sslContext == null ? ProtocolTypeEnums.HTTP : ProtocolTypeEnums.HTTPS;
        ServerBootstrap bootstrap = new ServerBootstrap().group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ChannelPipeline pipeline = ch.pipeline();
                        if (sslContext != null) {
                            // TLS goes first so every handler after it sees plain bytes.
                            pipeline.addLast(sslContext.newHandler(ch.alloc()));
                        }
                        pipeline.addLast(new HttpServerCodec());
                        pipeline.addLast(new ChunkedWriteHandler());
                        // These three sit before the aggregator, so they receive the raw
                        // HttpRequest and HttpContent pieces as they arrive, before any body is
                        // collected; whatever they pass on is aggregated next.
                        pipeline.addLast(businessGroup, new FileUploadHandler());
                        pipeline.addLast(businessGroup, new TransferTaskHandler());
                        pipeline.addLast(businessGroup, new ContactUploadHandler());
                        // Joins a request into one FullHttpRequest for the handlers below, with a
                        // body of up to 64 MiB (67,108,864 bytes).
                        pipeline.addLast(businessGroup, new HttpObjectAggregator(64 * 1024 * 1024));
                        pipeline.addLast(businessGroup, new WebSocketHandler(protocol));
                        pipeline.addLast(businessGroup, new NoSecurityCommandHandler());
                        pipeline.addLast(businessGroup, new FileDownloadHandler());
                        pipeline.addLast(businessGroup, new UsbDownloadHandler(protocol));
                        pipeline.addLast(businessGroup, new SambDownloadHandler(protocol));
                        pipeline.addLast(businessGroup, new ContactDownloadHandler());
                        pipeline.addLast(businessGroup, new NearCommandHandler(protocol));
                        // Last in the chain, so any request that no earlier handler answered gets
                        // a 404.
                        pipeline.addLast(businessGroup, new NotFoundHandler());
                    }
                });
        // Blocks until the bind completes and returns the listening channel.
        return bootstrap.bind(port).sync().channel();
    }

    /**
     * Stops the shared static groups; they are not recreated, so a later start would run on the
     * stopped groups.
     */
    public static void shutdown() {
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
        businessGroup.shutdownGracefully();
    }
}
