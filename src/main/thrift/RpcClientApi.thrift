// Interface of the local vision RPC services (one per port, see MathRpcConfig.VisionService).
// Java is generated from this file at build time (thrift --gen java, pom generate-sources).
namespace java edu.zenveza.LocalRpc.ThriftGenerated

service RpcClientApi {
    // "ping" keeps the connection watched; a port number asks the manage service to restart it.
    string watchdogs(1: string param),
    // One computation: param and the result are JSON texts ({"deepLearningModels":[...]}).
    string calcu_pos(1: string param)
}
